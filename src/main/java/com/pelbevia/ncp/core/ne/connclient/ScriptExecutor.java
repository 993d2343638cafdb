/*
 * Drives a login or logout dialogue with a device. Each call of executeScript adds newly read text
 * to a buffer and checks it against the current step's unexpected and expected regular
 * expressions. On a match it clears the buffer and writes the next step's send text to the
 * channel. The status selects which script list and which of the two step counters are used, and
 * setStatus is how a caller moves from login to logout; setExit(true) marks that the last step of
 * the current script matched.
 */
package com.pelbevia.ncp.core.ne.connclient;

import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.resource.DevStatus;
import com.pelbevia.ncp.core.utils.NcpLog;
import com.pelbevia.ncp.core.utils.NcpLogFactory;
import com.pelbevia.ncp.resource.pojo.ScriptPojo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptExecutor {
    private DevStatus status;
    private Session session;
    private int loginStepNum;
    private int logoutStepNum;
    private ByteBuf byteBuf;
    /**
     * Stays null until the last step of a script matches, so getExit returns null before then.
     */
    private Boolean isExit;
    private NcpLog logger;
    public ScriptExecutor(Session session) {
        status = DevStatus.LOGINING;
        this.session = session;
        byteBuf = Unpooled.buffer();
        loginStepNum = 0;
        logoutStepNum = 0;
        logger = NcpLogFactory.getLogger(ScriptExecutor.class, session);
    }

    public DevStatus getStatus() {
        return status;
    }

    public void setStatus(DevStatus status) {
        this.status = status;
    }

    /**
     * Returns true when the current script is empty, already finished or has just finished. False
     * covers an unexpected match, no expected match yet, a status other than login or logout, a
     * null message and a step that has just advanced. Calls are serialized per instance because
     * they share the buffer and the counters.
     */
    public synchronized boolean executeScript(Channel channel, String msg) {
        if (msg == null) {
            return false;
        }
        // Text accumulates across calls, so a prompt split over several reads can still match. It
        // is stored in the routing encoding, the one matchExpected decodes with.
        byteBuf.writeBytes(msg.getBytes(Charset.forName(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getEncode())));
        List<ScriptPojo> scripts;
        int scriptSeqNum;
        switch (status) {
            case LOGINING:
                scripts = session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getLoginScripts();
                scriptSeqNum = loginStepNum;
                break;
            case LOGOUTING:
                scripts = session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getLogoutScripts();
                scriptSeqNum = logoutStepNum;
                break;
            default:
                return false;

        }
        if (scripts != null) {
            if (scripts.size() == 0) {
                return true;
            }
            // A counter can only reach the list size through the public setters or a shorter list,
            // since the code below never advances past the last step.
            if (scriptSeqNum >= scripts.size()) {
                return true;
            }
            logger.info("状态: " + getStatus() + ",步骤号:" + scriptSeqNum);
            ScriptPojo scriptPojo = scripts.get(scriptSeqNum);
            logger.info("期望值: " +scriptPojo.getExpect());
            logger.info("非期望值: " + scriptPojo.getUnexpect());
            logger.info("消息: " + msg);
            // An unexpected match returns false without clearing the buffer, so the same text
            // matches again on the next call.
            if (matchExpected(scriptPojo.getUnexpect(), false)) {
                logger.error("匹配到非期望值[" + scriptPojo.getUnexpect() + "],脚本执行失败");
                return false;
            }
            if (matchExpected(scriptPojo.getExpect(), true)){
                byteBuf.clear();
                if (scriptSeqNum >= scripts.size() -1) {
                    logger.info("脚本执行完毕");
                    setExit(true);
                    return true;
                }
                // The send of step 0 is never written here: a match on step n's expect writes step
                // n+1's send, which is then checked through step n+1's expect. With three steps,
                // matches on steps 0 and 1 send steps 1 and 2, and a match on step 2 ends the
                // script.
                scriptSeqNum = scriptSeqNum + 1;
                setStepNum(scriptSeqNum);
                String send = scripts.get(scriptSeqNum).getSend();
                // When the channel is not writable the text is dropped after the counter has
                // already advanced, so the next call checks the next step's expect without that
                // text having been sent.
                if (channel.isWritable()){
                    channel.writeAndFlush(send+"\r\n");
                } else {
                    logger.error("channel 不可写入");
                }
            } else {
                // The buffer is kept, so later reads are appended and matched together with this
                // text.
                logger.error("未匹配到期望值"+scriptPojo.getExpect());
            }
        }
        return false;
    }

    public void closeAndClean(Channel channel) {
        channel.close();
    }

    /**
     * An empty or null pattern yields defaultValue: false for unexpect, so nothing fails, and true
     * for expect, so the step passes at once. MULTILINE lets ^ and $ anchor at each line of the
     * buffer, and find accepts a match anywhere in it. An invalid pattern throws
     * PatternSyntaxException out of executeScript.
     */
    private boolean matchExpected(String expected, boolean defaultValue) {
        if ("".equals(expected) || expected == null) {
            return defaultValue;
        }
        Pattern p = Pattern.compile(expected, Pattern.MULTILINE);
        logger.info("byteBuf.toString()"+byteBuf.toString(Charset.forName(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getEncode())));
        Matcher m = p.matcher(byteBuf.toString(Charset.forName(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getEncode())));
        return m.find();
    }

    /**
     * Any other status leaves both counters unchanged.
     */
    private void setStepNum(int scriptStepNum) {
        switch (status) {
            case LOGINING:
                 loginStepNum = scriptStepNum;
                 break;
            case LOGOUTING:
                logoutStepNum = scriptStepNum;
                break;
            default:
                return;

        }
    }

    public Boolean getExit() {
        return isExit;
    }

    public void setExit(Boolean exit) {
        isExit = exit;
    }

    public int getLoginStepNum() {
        return loginStepNum;
    }

    public void setLoginStepNum(int loginStepNum) {
        this.loginStepNum = loginStepNum;
    }

    public int getLogoutStepNum() {
        return logoutStepNum;
    }

    public void setLogoutStepNum(int logoutStepNum) {
        this.logoutStepNum = logoutStepNum;
    }
}
