// Stand-in for the host platform (kd.bos): a list column as it is built.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    boolean isFixed();
}
