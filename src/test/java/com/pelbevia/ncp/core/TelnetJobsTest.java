/*
 * Runs the same API checks over telnet: command output, the connection counter, Netty event-loop
 * threads being released, the negotiation bytes the client answers with, and a dropped connection
 * being cleaned up once. The static block derives devices from telnet01's route by pointing it at
 * ports that refuse, stay silent or negotiate options, or by sending a wrong password in its login
 * script.
 */
package com.pelbevia.ncp.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelbevia.ncp.core.entity.ConnSession;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ResPojo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TelnetJobsTest extends NcpTestBase {

    static {
        // Strips everything up to and including "connInfoPojoList":[ and the closing ]} from the
        // device JSON. For example, {…"connInfoPojoList":[R]} leaves R, the route text that the
        // lines below edit.
        String good = DEVICES.get("telnet01").replaceAll("^.*\"connInfoPojoList\":\\[|]}$", "");
        device("telnetbadpw", good.replace("\"send\":\"devpw\"", "\"send\":\"wrong\""));
        device("telnetsilent", good.replace(":" + TELNET_PORT + ",", ":" + SILENT_PORT + ","));
        // The refused port comes first, then the unchanged route, so a connect should still
        // succeed.
        device("telnetrefused", good.replace(":" + TELNET_PORT + ",", ":" + CLOSED_PORT + ","), good);
        device("telnetnegotiating", good.replace(":" + TELNET_PORT + ",", ":" + NEGOTIATING_PORT + ","));
    }

    @Test
    void connectAndReturnGivesEachOutput() throws InterruptedException {
        long pooled = pooled();
        // Baseline count of Netty loop threads, compared after the connection has ended.
        long loops = eventLoopThreads();
        ConnRspBody rsp = post("connectAndReturn", conn("telnet01", "<PASSWORD>",
                "[" + cmd("echo one", 5, "^one") + "," + cmd("whoami", 5, "^dev") + "]"));
        assertThat(rsp.getResPojos()).extracting(ResPojo::getCmd).containsExactly("echo one", "whoami");
        assertThat(rsp.getResPojos().get(0).getRes()).contains("one\r\n");
        assertThat(rsp.getResPojos().get(1).getRes()).contains("dev\r\n");
        assertThat(counter("telnet01")).isEqualTo("0");
        assertThat(pooledInUse(pooled)).isLessThanOrEqualTo(pooled);
        // Waits up to 50 × 100 ms = 5 s for the extra loop threads to stop before asserting.
        for (int i = 0; i < 50 && eventLoopThreads() > loops; i++) {
            Thread.sleep(100);
        }
        assertThat(eventLoopThreads()).isLessThanOrEqualTo(loops);
    }

    @Test
    void negotiationIsAnsweredWithTerminalTypeAndWindowSize() {
        ConnRspBody rsp = post("connectAndReturn", conn("telnetnegotiating", "<PASSWORD>", "[" + cmd("echo one", 5, "^one") + "]"));
        assertThat(rsp.getResPojos().get(0).getRes()).contains("one\r\n");
        String sent;
        synchronized (NEGOTIATED) {
            // ISO-8859-1 maps each byte 0–255 to the char of the same value, matching how telnet()
            // builds its expected strings.
            sent = NEGOTIATED.toString(StandardCharsets.ISO_8859_1);
        }
        // DO ECHO, WILL TERMTYPE, WILL NAWS with SB NAWS, and SB TERMTYPE IS vt100
        assertThat(sent).contains(telnet(255, 253, 1), telnet(255, 251, 24), telnet(255, 251, 31, 255, 250, 31),
                telnet(255, 250, 24, 0) + "vt100" + telnet(255, 240));
    }

    static String telnet(int... bytes) {
        return new String(bytes, 0, bytes.length);
    }

    static long eventLoopThreads() {
        // NioEventLoopGroup threads carry this prefix by default in Netty.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("nioEventLoopGroup")).count();
    }

    @Test
    void failedLoginsEndInTheLoginTimeoutAndRefusedPortsFallThrough() {
        // Both the rejected password and the port that never answers end in a failed connect.
        assertThat(post("connect", conn("telnetbadpw", "<PASSWORD>", "[]")).isConnect()).isFalse();
        assertThat(post("connect", conn("telnetsilent", "<PASSWORD>", "[]")).isConnect()).isFalse();
        ConnRspBody rsp = post("connectAndReturn", conn("telnetrefused", "<PASSWORD>", "[" + cmd("echo up", 5, "^up") + "]"));
        assertThat(rsp.getResPojos().get(0).getRes()).contains("up\r\n");
    }

    @Test
    void droppedConnectionRemovesTheSessionAndLowersTheCounterOnce() throws InterruptedException {
        ConnRspBody kept = post("connect", conn("telnetdrop", "<PASSWORD>", "[]"));
        ConnRspBody dropped = post("connect", conn("telnetdrop", "<PASSWORD>", "[]"));
        assertThat(counter("telnetdrop")).isEqualTo("2");
        // The drop command ends the connection from the device side, so no close call is made for
        // this session.
        post("sendCmd", "{\"sessionId\":\"" + dropped.getSessionId() + "\",\"cmdPojos\":[" + cmd("drop", 1, "never") + "]}");
        // Polls up to 5 s for the counter to leave 2; the assertion then requires exactly 1, so
        // the drop is counted once.
        for (int i = 0; i < 50 && counter("telnetdrop").equals("2"); i++) {
            Thread.sleep(100);
        }
        assertThat(counter("telnetdrop")).isEqualTo("1");
        assertThat(Arrays.stream(rest.postForObject("/core/api/getSessions", null, ConnSession[].class)).map(ConnSession::getUuid))
                .contains(kept.getSessionId()).doesNotContain(dropped.getSessionId());
        // The dropped session is gone, so sendCmd treats it as unknown.
        assertThat(post("sendCmd", "{\"sessionId\":\"" + dropped.getSessionId() + "\",\"cmdPojos\":[]}").getInfomation())
                .isEqualTo("不存在的会话");
        post("close", "{\"sessionId\":\"" + kept.getSessionId() + "\"}");
        assertThat(counter("telnetdrop")).isEqualTo("0");
    }
}
