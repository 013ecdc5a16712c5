// Stand-in for the host platform (kd.bos): the operation log.
package kd.bos.log.api;

public interface ILogService {
    void addLog(OpLogAppInfo info);
}
