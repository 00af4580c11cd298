/*
 * Holds the per-thread flag that OrderAlgorithm.setValue sets around model writes.
 */
package kd.drp.mdr.formplugin;

public class MdrFormPlugin {

    /** 值改变是页面触发（空或 true）还是算法触发（false） */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();
}
