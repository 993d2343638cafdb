/*
 * Drives the core HTTP API against SSH devices and checks what comes back: connect,
 * connectAndReturn, sendCmd, close and getSessions, along with the per-device counter, captured
 * stdout and the per-session log files. The static block registers extra devices before any test
 * runs. Each is built from one good SSH route by string replacement, giving a route at its
 * connection limit, a route with a wrong password, or a longer login script. Sessions opened with
 * connect are closed within the same test, so counters return to zero for later tests.
 */
package com.pelbevia.ncp.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelbevia.ncp.core.entity.ConnSession;
import com.pelbevia.ncp.core.utils.CmdEncryptionUtil;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ResPojo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class SshJobsTest extends NcpTestBase {

    static {
        // The login script is two steps that send nothing. The second waits for a shell prompt.
        // The Java literal \\\\$ becomes \\$ in the JSON text, which decodes to the regex \$, so
        // the step matches a literal dollar sign, then a space, at the end of the output.
        String good = route("ssh", SSH_PORT, "dev", 5, "[{\"send\":\"\",\"expect\":\"\"},{\"send\":\"\",\"expect\":\"\\\\$ $\"}]");
        // sshmax lowers the first route's limit to 1 and adds a second route as user dev2. While
        // one session holds the first route, the next connect can only land on dev2, as the whoami
        // check in the limit test shows.
        device("sshmax", good.replace("\"maxConnectNum\":5", "\"maxConnectNum\":1"), good.replace("\"dev\"", "\"dev2\"").replace("devpw", "dev2pw"));
        String badPassword = good.replace("\"password\":\"devpw\"", "\"password\":\"wrong\"");
        // sshfail tries the wrong password first and then dev2, while sshbad has only the failing
        // route.
        device("sshfail", badPassword, good.replace("\"dev\"", "\"dev2\"").replace("devpw", "dev2pw"));
        device("sshbad", badPassword);
        // A third step actually sends a command and waits for its output, covering login steps
        // that write to the device.
        device("sshsteps", route("ssh", SSH_PORT, "dev", 5, "[{\"send\":\"\",\"expect\":\"\"},{\"send\":\"\",\"expect\":\"\\\\$ $\"},"
                + "{\"send\":\"echo ready\",\"expect\":\"^ready\"}]"));
    }

    @Test
    void startsAndAnswersTheSimpleCalls() {
        // The base path node must exist once the context has started; exists returns null for a
        // missing node.
        assertThat(zkUtil.exists("/" + basePath.getBasePath(), false)).isNotNull();
        ConnBody sample = rest.getForObject("/core/api/return", ConnBody.class);
        assertThat(sample.getDev()).isEqualTo("5gms");
        assertThat(sample.getCmdPojos()).hasSize(2);
        // A wrong password gives the same message from connect and connectAndReturn.
        assertThat(post("connect", conn("test01", "wrong", "[]")).getInfomation()).isEqualTo("鉴权失败，用户名或密码错误");
        assertThat(post("connectAndReturn", conn("test01", "wrong", "[]")).getInfomation()).isEqualTo("鉴权失败，用户名或密码错误");
        // For an unknown id, the close message names the id but the sendCmd message does not.
        assertThat(post("close", "{\"sessionId\":\"nope\"}").getInfomation()).isEqualTo("不存在的会话:nope");
        assertThat(post("sendCmd", "{\"sessionId\":\"nope\",\"cmdPojos\":[]}").getInfomation()).isEqualTo("不存在的会话");
        assertThat(CmdEncryptionUtil.getInstance().getProValue("missing")).isNull();
    }

    @Test
    void connectAndReturnGivesEachOutputAndLogs(CapturedOutput output) throws IOException, InterruptedException {
        // Baseline taken before the call; the last assertion checks that the figure is no higher
        // afterwards.
        long pooled = pooled();
        ConnRspBody rsp = post("connectAndReturn", conn("test01", "<PASSWORD>",
                "[" + cmd("echo first", 5, "^first") + "," + cmd("echo second", 5, "^second") + "]"));
        assertThat(rsp.getResPojos()).extracting(ResPojo::getCmd).containsExactly("echo first", "echo second");
        // The result must hold the output line ended by CRLF, not just the echoed command text.
        assertThat(rsp.getResPojos().get(0).getRes()).contains("first\r\n");
        assertThat(rsp.getResPojos().get(1).getRes()).contains("second\r\n");
        // connectAndReturn closes its session, so its id is no longer listed.
        assertThat(sessionIds()).doesNotContain(rsp.getSessionId());
        assertThat(output.getOut()).contains(" log " + rsp.getSessionId() + " 登录成功 127.0.0.1 ssh test01 demo_user ");
        assertThat(pooledInUse(pooled)).isLessThanOrEqualTo(pooled);

        // The folder is today's date, then device, then user, so a run that crosses midnight can
        // look in the wrong folder.
        Path dir = Path.of(com.pelbevia.ncp.core.utils.LogUtil.ROOT, new SimpleDateFormat("yyyyMMdd").format(new Date()), "test01", "demo_user");
        try (Stream<Path> files = Files.list(dir)) {
            String all = files.map(f -> {
                try {
                    return f.getFileName() + ":" + Files.readString(f);
                } catch (IOException e) {
                    // The lambda cannot throw the checked IOException, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }).reduce("", String::concat);
            assertThat(all).contains("_l.log:Welcome").contains("echo second\r\nsecond");
        }
    }

    @Test
    void sessionLifecycleKeepsItsCounter() {
        ConnRspBody one = post("connect", conn("sshcount", "<PASSWORD>", "[" + cmd("whoami", 5, "dev") + "]"));
        // two connects that overlap each count
        CompletableFuture<ConnRspBody> overlapping = CompletableFuture.supplyAsync(() -> post("connect", conn("sshcount", "<PASSWORD>", "[]")));
        ConnRspBody two = post("connect", conn("sshcount", "<PASSWORD>", "[]"));
        assertThat(one.isConnect()).isTrue();
        assertThat(one.getCmdPojos()).hasSize(1);
        assertThat(overlapping.join().isConnect()).isTrue();
        assertThat(counter("sshcount")).isEqualTo("3");

        ConnRspBody out = post("sendCmd", "{\"sessionId\":\"" + one.getSessionId() + "\",\"cmdPojos\":[" + cmd("echo hi", 5, "^hi") + "]}");
        assertThat(out.getResPojos()).extracting(ResPojo::getRes).anyMatch(r -> r.contains("hi\r\n"));
        ConnSession listed = Arrays.stream(rest.postForObject("/core/api/getSessions", null, ConnSession[].class))
                .filter(s -> s.getUuid().equals(one.getSessionId())).findFirst().orElseThrow();
        // Only bounds from 0 to 60000 are checked, so any small non-negative value passes for a
        // session opened moments ago.
        assertThat(listed.getConnTime()).isBetween(0L, 60_000L);

        assertThat(post("close", "{\"sessionId\":\"" + one.getSessionId() + "\"}").getInfomation())
                .isEqualTo("关闭会话： " + one.getSessionId());
        // Closing one session lowers the count by exactly one and leaves the others listed.
        assertThat(sessionIds()).doesNotContain(one.getSessionId()).contains(two.getSessionId());
        assertThat(counter("sshcount")).isEqualTo("2");
        post("close", "{\"sessionId\":\"" + two.getSessionId() + "\"}");
        // join returns the already completed result again, so the overlapping session can be
        // closed here.
        post("close", "{\"sessionId\":\"" + overlapping.join().getSessionId() + "\"}");
        assertThat(counter("sshcount")).isEqualTo("0");
    }

    @Test
    void routesAtTheirLimitOrFailingLoginFallThrough() {
        String whoami = "[" + cmd("whoami", 5, "dev") + "]";
        // This session holds the only slot of the limited route until it is closed.
        ConnRspBody first = post("connect", conn("sshmax", "<PASSWORD>", whoami));
        ConnRspBody second = post("connectAndReturn", conn("sshmax", "<PASSWORD>", whoami));
        assertThat(second.getResPojos().get(0).getRes()).contains("dev2");
        post("close", "{\"sessionId\":\"" + first.getSessionId() + "\"}");

        // The wrong password on the first route makes the login fall through to dev2.
        assertThat(post("connectAndReturn", conn("sshfail", "<PASSWORD>", whoami)).getResPojos().get(0).getRes()).contains("dev2");
        ConnRspBody bad = post("connect", conn("sshbad", "<PASSWORD>", "[]"));
        // With no route left to try, connect reports failure with the device-connection-failure
        // prefix.
        assertThat(bad.isConnect()).isFalse();
        assertThat(bad.getInfomation()).startsWith("网元设备连接失败");
    }

    @Test
    void loginScriptStepThatSendsReachesTheDevice() {
        ConnRspBody rsp = post("connectAndReturn", conn("sshsteps", "<PASSWORD>", "[" + cmd("echo stepped", 5, "^stepped") + "]"));
        assertThat(rsp.getResPojos()).extracting(ResPojo::getRes).anyMatch(r -> r.contains("stepped\r\n"));
    }

    @Test
    void commandWithoutItsEndTimesOutWithItsOutput(CapturedOutput output) {
        ConnRspBody rsp = post("connectAndReturn", conn("test01", "<PASSWORD>",
                "[" + cmd("echo done", 5, "^done") + "," + cmd("sleep", 1, "never") + "," + cmd("echo after", 5, "^after") + "]"));
        assertThat(rsp.getResPojos()).extracting(ResPojo::getCmd).containsExactly("echo done", "sleep", "echo after");
        // The timed-out command still returns what arrived before the limit, and the next command
        // runs normally.
        assertThat(rsp.getResPojos().get(1).getRes()).contains("sleep");
        assertThat(rsp.getResPojos().get(2).getRes()).contains("after\r\n");
        // The timeout line is logged for sleep only, not for the command after it.
        assertThat(output.getOut()).contains("指令sleep 超时退出").doesNotContain("指令echo after 超时退出");
    }

    /**
     * Ids of every session the server currently lists.
     */
    String[] sessionIds() {
        return Arrays.stream(rest.postForObject("/core/api/getSessions", null, ConnSession[].class))
                .map(ConnSession::getUuid).toArray(String[]::new);
    }
}
