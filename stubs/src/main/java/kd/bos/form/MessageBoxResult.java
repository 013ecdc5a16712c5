// Stand-in for the host platform (kd.bos): the answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
