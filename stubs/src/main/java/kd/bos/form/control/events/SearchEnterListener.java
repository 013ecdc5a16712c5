// Stand-in for the host platform (kd.bos): listens to the enter key of a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
