/*
 * Stand-in for the host platform: a message of an operation result.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
