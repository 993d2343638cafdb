/*
 * Turns device output received after login into one ResPojo per command on the session's result
 * list. Each message is appended to a buffer under the session's lock. A command closes when the
 * call is flagged as a timeout or when its end pattern matches the buffer. Only the end-pattern
 * case clears the session's timeout flag and wakes threads waiting on the session.
 */
package com.pelbevia.ncp.core.ne;

import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ResPojo;

import java.util.regex.Pattern;

/**
 * 收集登录后网元返回的数据：按当前指令累积输出，匹配到结束标志或超时后记录该指令的结果
 */
public class DataProcessing {

    private final Session session;
    private final StringBuilder output = new StringBuilder();
    /**
     * 最近记录结果的指令，其后到达的输出不再收集
     */
    private CmdPojo recorded;

    public DataProcessing(Session session) {
        this.session = session;
        session.setDataProcessing(this);
    }

    public void channelRead(String msg, boolean isTimeout) {
        session.wirteMesLog(msg);
        synchronized (session) {
            CmdPojo cmdPojo = session.getCmdPojo();
            // Output is dropped when there is no current command or when the current one already
            // has a result, so lines arriving late after a timeout never open a second result.
            if (cmdPojo == null || cmdPojo == recorded) {
                return;
            }
            output.append(msg);
            if (isTimeout) {
                record(cmdPojo);
            } else if (isEnd(cmdPojo)) {
                record(cmdPojo);
                session.setCmdTimeout(false);
                session.notifyAll();
            }
        }
    }

    /**
     * 结束标志为正则表达式，与脚本的期望值一样按多行模式查找
     */
    private boolean isEnd(CmdPojo cmdPojo) {
        if (cmdPojo.getEndFlagPojo() == null || cmdPojo.getEndFlagPojo().getEnd() == null
                || "".equals(cmdPojo.getEndFlagPojo().getEnd())) {
            return false;
        }
        // The whole buffer is searched rather than only the new message, so an end marker split
        // across two reads still matches.
        return Pattern.compile(cmdPojo.getEndFlagPojo().getEnd(), Pattern.MULTILINE).matcher(output).find();
    }

    private void record(CmdPojo cmdPojo) {
        ResPojo resPojo = new ResPojo();
        resPojo.setCmd(cmdPojo.getCmd());
        resPojo.setRes(output.toString());
        session.getResPojos().add(resPojo);
        output.setLength(0);
        recorded = cmdPojo;
    }
}
