// Stand-in for the host platform (kd.bos): the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
