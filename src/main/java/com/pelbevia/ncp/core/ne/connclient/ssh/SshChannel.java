/*
 * Wraps one JSch SSH shell connection to a network element behind Netty's Channel interface, so
 * callers can send command text to the device. The constructor connects and opens the shell, sets
 * the ScriptExecutor status to LOGINING, then starts a once-per-second TimeOutMonitor and an
 * SshWorker that reads device output. The worker feeds each output chunk to the script executor
 * according to the status (LOGINING, LOGIN_SUCCEED, LOGOUTING) and refreshes the volatile
 * timestamps, which the monitor compares with the route's timeouts. close() logs out gracefully by
 * sending the first logout script line, while closeImmediately() tears everything down and wakes
 * threads waiting on the session.
 */
package com.pelbevia.ncp.core.ne.connclient.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.pelbevia.ncp.core.entity.LogstashModel;
import com.pelbevia.ncp.core.ne.DataProcessing;
import com.pelbevia.ncp.core.ne.connclient.ScriptExecutor;
import com.pelbevia.ncp.core.resource.DevStatus;
import com.pelbevia.ncp.core.resource.SessionRegistry;
import com.pelbevia.ncp.core.service.ExceptionCloseEventService;
import com.pelbevia.ncp.core.utils.NcpLog;
import com.pelbevia.ncp.core.utils.NcpLogFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoop;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

/**
 * One instance per connection; construction blocks until the SSH session and shell channel are
 * connected, and throws JSchException or IOException if either step fails.
 */
public class SshChannel implements Channel {
	private NcpLog logger;
	/**
	 * 一个公用的线程池，每一个网元连接都会从线程池捞取一个线程去执行，每一个网元连接都有一个worker处理脚本。
	 */
	private static ExecutorService es = Executors.newCachedThreadPool();
	/**
	 * A single thread runs the monitors of every open SshChannel in turn, so a slow monitor run
	 * delays the checks of all others.
	 */
	private static final ScheduledExecutorService sheduleES = Executors.newSingleThreadScheduledExecutor();

	private Session jSession = null;
	private ChannelShell channel = null;

	private com.pelbevia.ncp.core.entity.Session session;

	private OutputStream stdin;

	private InputStream stdout;

	private ScriptExecutor scriptExecutor;

	/**
	 * Millisecond timestamps written by the worker thread, the monitor thread and closing callers,
	 * so they are volatile; each one is the start of the timeout window for one status.
	 */
	private volatile long lastConnectTime;

	private volatile long lastLoginTime;

	private volatile long lastIdleTime;

	private volatile long lastLogoutTime;

	/**
	 * Refreshed by the monitor every second; the worker copies it rather than reading the clock,
	 * so activity marks can lag real time by up to about a second.
	 */
	private volatile long currentTime;

	/**
	 * Handle to this channel's scheduled monitor, kept so closeImmediately can cancel it.
	 */
	private Future<?> fu;

	private static StringBuffer sb = new StringBuffer();

	public SshChannel(String ip, int port, String userName, String password, com.pelbevia.ncp.core.entity.Session session) throws JSchException, IOException {
		this.session = session;
		logger = NcpLogFactory.getLogger(SshChannel.class, session);
		this.session.setChannel(this);
		// All four windows start from construction, so the monitor never sees an uninitialised
		// zero timestamp.
		currentTime = System.currentTimeMillis();// 当前时间
		lastConnectTime = currentTime;
		lastLoginTime = currentTime;
		lastIdleTime = currentTime;
		lastLogoutTime = currentTime;

		// 脚本执行的类，所有的脚本都是在这里执行
		scriptExecutor = new ScriptExecutor(session);

		// The route settings (timeouts, encoding) are always taken from the connection-info list
		// entry at session.getCurrentConnInfoPojo(), so that index decides which values apply
		// throughout the class.
		logger.info("开始ssh连接，连接ip:[" + ip + ":" + port + "],userName=" + userName + ",timeout=" + session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getLogoutTimeout());
		/***********************************logstash log********************************************************/
		StopWatch stopWatch = StopWatch.createStarted();//开始时间

		LogstashModel logstashModel = new LogstashModel();
		logstashModel.setStatus("开始登录");
		logstashModel.setProtocol("ssh");
		logstashModel.setClientIp("127.0.0.1");
		logstashModel.setDevName(session.getDev());
		logstashModel.setUserName(session.getUserName());
		// The started stopwatch is stored in the model and stopped later, either when login
		// succeeds in the worker or when the monitor reports a login timeout, giving the login
		// duration.
		logstashModel.setWasteTime(stopWatch);

		logstashModel.sendLogstshLog(logger,logstashModel);
		session.setLogstashModel(logstashModel);
		/***********************************logstash log*******************************************************/

		logger.info("startlogin ssh " + ip + " " + port + " " + session.getDev() + " " + session.getUserName() + " 00:00:00.000");
		JSch jsch = new JSch();
		jSession = jsch.getSession(userName, ip, port);
		jSession.setPassword(password);// 设置密码
		jSession.setConfig("StrictHostKeyChecking", "no");
		// 发起连接的时间
		lastConnectTime = System.currentTimeMillis();
		// The timeout is configured in seconds and JSch takes milliseconds, e.g. a login timeout
		// of 30 becomes 30000.
		jSession.connect(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getLoginTimeout() * 1000);

		channel = (ChannelShell) jSession.openChannel("shell");
		// 先取输入输出流再连接，否则网元在连接后立即发送的数据会丢失
		stdout = channel.getInputStream();
		stdin = channel.getOutputStream();
		channel.connect();

		// 脚本执行状态跟踪
		scriptExecutor.setStatus(DevStatus.LOGINING);// 修改登录状态为登录中
		// 开始登录的时间
		lastLoginTime = System.currentTimeMillis();
		logger.info("loginsuccess ssh " + ip + " " + port + " " + session.getDev() + " " + session.getUserName() + " " + stopWatch);
		// closeImmediately only notifies waiters on the session once this flag is set.
		session.setFirstConnected(true);
		// Login script processing starts at step 1; the worker then advances it through
		// executeScript.
		scriptExecutor.setLoginStepNum(1);
		// First check one second from now, then one second after each run finishes.
		fu = sheduleES.scheduleWithFixedDelay(new TimeOutMonitor(this), 1, 1, TimeUnit.SECONDS);
		// The worker blocks reading stdout for the life of the connection and ends when the stream
		// reaches end of input or is closed.
		es.execute(new SshWorker(this, stdout, session, scriptExecutor));// 取一个已有的线程，或者是新的线程
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave the bytes of two commands on
	 * stdin; it always returns null, so there is no future to wait on.
	 */
	public synchronized ChannelFuture write(Object message) {// 1登录命令2script命令3logout命令
		if (message == null) {
			return null;
		}
		String cmd = (String) message;
		// Every LF is removed but CR is kept, e.g. the logout text "exit\r\n" from close() is sent
		// as "exit\r".
		cmd = cmd.replaceAll("\n", "");
		// 发送指令给设备
		try {
			logger.info("send to NE,session id=" + session.getUuid() + ",NE=" + session.getDev() + ",message=[" + cmd + "]");
			// Encoded with the route's configured charset; an unknown charset name throws from
			// Charset.forName, which this catch does not handle.
			stdin.write(cmd.getBytes(Charset.forName(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getEncode())));
			stdin.flush();
		} catch (IOException e) {
			String errMsg = e.getMessage();
			session.setInfomation(errMsg);
			logger.error("NE exception,session id=" + session.getUuid() + ",NE=" + session.getDev() + ",errorMsg=[" + errMsg + "]");
			// 写入失败时连接已不可用，无论错误信息是否含 closed 都立即关闭
			closeImmediately();
		}
		return null;
	}

	/**
	 * Per-channel watchdog that picks which timestamp and timeout to compare according to the
	 * current script status.
	 */
	private static class TimeOutMonitor implements Runnable {
		private NcpLog logger;
		private SshChannel ssh;
		private long currentTime;
		ByteBuf byteBuf = Unpooled.buffer();

		TimeOutMonitor(SshChannel ssh) {
			this.ssh = ssh;
			logger = NcpLogFactory.getLogger(TimeOutMonitor.class,ssh.session);
		}

		public void run() {
			currentTime = System.currentTimeMillis();
			ssh.currentTime = currentTime;
			switch (ssh.scriptExecutor.getStatus()) {
				case LOGINING:// 当前状态为正在登录
					// 登录超时
					if (currentTime - ssh.lastLoginTime > ssh.session.getDevScript().getConnInfoPojoList().get(ssh.session.getCurrentConnInfoPojo()).getRoutingPojo().getLoginTimeout() * 1000) {
						byteBuf.clear();
						ssh.session.setInfomation("登录超时");
						logger.error("网元登录超时");
						// Resetting the mark means that, if the status does not change, the next
						// report comes at least one full timeout later rather than every second.
						ssh.lastLoginTime = System.currentTimeMillis();
						/***********************************logstash log********************************************************/
						LogstashModel loginlogstashModel = ssh.session.getLogstashModel();
						loginlogstashModel.getWasteTime().stop();
						loginlogstashModel.setStatus("登录失败");
						loginlogstashModel.setErrorMsg("网元登录超时");
						loginlogstashModel.setLog(ssh.session.getLoginSb());
						// The collected login output is attached to the report and then cleared
						// from the session.
						ssh.session.closeLoginSb();
						loginlogstashModel.sendLogstshLog(logger,loginlogstashModel);
						/***********************************logstash log*******************************************************/
						ssh.closeImmediately();
					}
					break;
				case LOGIN_SUCCEED:// 当前状态为登录已成功，进行脚本执行
					// 连接超时
					if (currentTime - ssh.lastIdleTime > ssh.session.getDevScript().getConnInfoPojoList().get(ssh.session.getCurrentConnInfoPojo()).getRoutingPojo().getConnTimeout() * 1000) {
						byteBuf.clear();
						ssh.session.setInfomation("连接超时");
						logger.error("网元连接超时");
						ssh.lastIdleTime = System.currentTimeMillis();
						/***********************************logstash log********************************************************/
						LogstashModel loginlogstashModel = ssh.session.getLogstashModel();
						loginlogstashModel.setWasteTime(null);
						loginlogstashModel.setStatus("登录成功");
						loginlogstashModel.setErrorMsg("网元连接超时");
						loginlogstashModel.sendLogstshLog(logger,loginlogstashModel);
						/***********************************logstash log*******************************************************/
						ssh.close();
					}
					break;
				// LOGOUTING, EXCEPTION and LOGOUT_SUCCEED fall through to the same logout-timeout
				// check; when no logout was started, lastLogoutTime still holds its construction
				// or last-reset value.
				case LOGOUTING:
					// 退出超时，或者LOGOUT引起的超时
				case EXCEPTION:// 异常状态尝试正常退出
				case LOGOUT_SUCCEED:// 当前状态为正在关闭，正在执行退出脚本
					// 退出超时
					if (currentTime - ssh.lastLogoutTime > ssh.session.getDevScript().getConnInfoPojoList().get(ssh.session.getCurrentConnInfoPojo()).getRoutingPojo().getLogoutTimeout() * 1000) {
						byteBuf.clear();
						ssh.session.setInfomation("退出超时");
						logger.error("网元退出超时");
						ssh.lastLogoutTime = System.currentTimeMillis();
						/***********************************logstash log********************************************************/
						LogstashModel loginlogstashModel = ssh.session.getLogstashModel();
						loginlogstashModel.setWasteTime(null);
						loginlogstashModel.setStatus("登录成功");
						loginlogstashModel.setErrorMsg("网元退出超时");
						loginlogstashModel.sendLogstshLog(logger,loginlogstashModel);
						/***********************************logstash log*******************************************************/
						ssh.closeImmediately();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called from the monitor, the worker, failed writes and close(); each call reports the close
	 * event and removes the session from the registry again, then stops the monitor, closes the
	 * streams and disconnects. The disconnects are in finally so they run even when closing a
	 * stream fails.
	 */
	public ChannelFuture closeImmediately() {
		ExceptionCloseEventService.exceptionCloseEvent(session);
		//异常关闭和关闭连接事件将断开的sessionId从注册表中删除
		SessionRegistry.removeSession(session);
		try {
			if (fu != null && !fu.isCancelled()) {
				// cancel(false) does not interrupt a run in progress, so when the monitor itself
				// calls this method its current run completes normally.
				fu.cancel(false);
			}
		} catch (Throwable t) {
			logger.warn("stop schedule have a problem:" + t.getMessage());
		}
		try {
			if (stdin != null) {
				stdin.close();
			}
			if (stdout != null) {
				stdout.close();
			}
		} catch (java.io.IOException e) {// 其实不太关心
			logger.error("断开连接异常" + e.getMessage());
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (jSession != null) {
				jSession.disconnect();
			}
		}
		logger.info("关闭连接完成。");
		/**
		 * 连接失败换地址的时候，连接没建立成功就触发这个方法，所以也要触发一下通知
		 */
		if (session.isFirstConnected()) {// 连接成功定义为第一次连接成功
			synchronized (session) {
				session.notifyAll();
			}
		}
		return null;
	}

	/**
	 * Graceful close: only a logged-in connection gets the logout script; any other status is torn
	 * down at once.
	 */
	public ChannelFuture close() {
		ExceptionCloseEventService.exceptionCloseEvent(session);
		SessionRegistry.removeSession(session);
		// 判断如果当前状态为登录成功，则需要发退出命令
		boolean isExecuteLogoutScript = false;
		logger.info("准备关闭网元连接……" + scriptExecutor.getStatus());
		// The status must be read before it is overwritten just below.
		if (scriptExecutor.getStatus() == DevStatus.LOGIN_SUCCEED) {
			isExecuteLogoutScript = true;
		}
		scriptExecutor.setStatus(DevStatus.LOGOUTING);// 修改状态为正在关闭
		// 脚本命令发送时间
		if (isExecuteLogoutScript) {// 需要发送LOGOUT命令，在退出脚本中定义
			lastLogoutTime = System.currentTimeMillis();
			scriptExecutor.setStatus(DevStatus.LOGOUTING);// 修改登录状态为正在退出
			// Only the first logout script step's send text is written here; the device's replies
			// are then handled by the worker's LOGOUTING branch, which closes the connection once
			// executeScript reports completion.
			write(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getLogoutScripts().get(0).getSend() + "\r\n");
		} else {// 不需要发送LOGOUT命令，则立即关闭
			closeImmediately();
		}
		return null;
	}

	/**
	 * Reader loop for one connection: reads device output in chunks of up to 4096 bytes, decodes
	 * each with the route encoding, and dispatches it by status.
	 */
	private static class SshWorker implements Runnable {
		private final SshChannel neChannel;
		private final InputStream stdout;
		private final com.pelbevia.ncp.core.entity.Session session;
		private ScriptExecutor scriptExecutor;
		private DataProcessing dataProcessing;
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		private NcpLog logger;

		private SshWorker(SshChannel neChannel, InputStream stdout, com.pelbevia.ncp.core.entity.Session session, ScriptExecutor sptExe) {
			this.neChannel = neChannel;
			this.stdout = stdout;
			this.session = session;
			this.scriptExecutor = sptExe;
			this.dataProcessing = new DataProcessing(session);
			this.logger = NcpLogFactory.getLogger(SshWorker.class,session);
		}

		public void run() {
			BufferedInputStream bins = new BufferedInputStream(stdout);
			int n;
			byte[] b = new byte[4096];
			try {
				while ((n = bins.read(b)) != -1) {
					ByteBuf chBuf = ByteBufAllocator.DEFAULT.buffer();
					chBuf.writeBytes(b, 0, n);

					// Each read is decoded separately, so a multibyte character split across two
					// reads is not rejoined.
					String mess = chBuf.toString(Charset.forName(session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getEncode()));
					//如果是登录成功，就直接投递给datamap处理的
					if (scriptExecutor.getStatus() == DevStatus.LOGIN_SUCCEED) {
						neChannel.lastIdleTime = neChannel.currentTime;// 记录最新一次通讯的时间，用于空闲时间超时计时

						//  只有命令的请求和响应结果才会传输到logstash上，设置在dataProcessing中
						dataProcessing.channelRead(mess, false);
						session.writeCmdSb(mess);
					}
					// 执行登录的脚本
					else if (scriptExecutor.getStatus() == DevStatus.LOGINING) { // 否则执行登录脚本
						neChannel.lastLoginTime = neChannel.currentTime;// 记录最新一次通讯的时间，用于登录时间超时计时
						session.wirteLoginLog(mess);
						/***********************************logstash log********************************************************/
						session.writeLoginSb(mess);
						/***********************************logstash log*******************************************************/
						//脚本处理，判断是否连接成功
						if (scriptExecutor.executeScript(neChannel, mess)) {
							logger.info("网元登录脚本执行完毕，网元登录成功");
							/***********************************logstash log********************************************************/
							LogstashModel loginlogstashModel = session.getLogstashModel();
							loginlogstashModel.getWasteTime().stop();
							loginlogstashModel.setStatus("登录成功");
							loginlogstashModel.setLog(session.getLoginSb());
							session.closeLoginSb();
							loginlogstashModel.sendLogstshLog(logger,loginlogstashModel);
							/***********************************logstash log*******************************************************/

							scriptExecutor.setStatus(DevStatus.LOGIN_SUCCEED);// 解析结果如果是登录成功，那么脚本声明器的执行状态就变为登陆成功
							// Uses the real clock so the idle window starts exactly at login
							// success.
							neChannel.lastIdleTime = System.currentTimeMillis();
							session.setConnected(true);
							SessionRegistry.insertSession(session);
							//将开始连接的时间赋予session
							session.setStartConnTime(sdf.format(new Date()));
							synchronized (session) {
								session.notifyAll();
							}
						}
					}//执行退出的脚本
					else if (scriptExecutor.getStatus() == DevStatus.LOGOUTING) {
						// Any logout reply extends the logout window, so the monitor's logout
						// timeout also measures silence.
						neChannel.lastLogoutTime = neChannel.currentTime;// 记录最新一次通讯的时间
						//脚本处理，判断是否退出成功
						if (scriptExecutor.executeScript(neChannel, mess)) {
							logger.info("网元退出脚本执行完毕，网元退出成功");
							neChannel.lastLogoutTime = System.currentTimeMillis();
							// closeImmediately closes stdout, so the next read in this loop ends
							// by exception or end of input.
							neChannel.closeImmediately();
						}
					}
					// The buffer comes from the default allocator and is released after every
					// chunk.
					chBuf.release();
					chBuf = null;
				}//end of while
			} catch (IOException e) {
				// The usual way this loop ends after closeImmediately closed the stream.
				logger.warn(e.getMessage() + "-inputStream has already closed.");
			}finally {
				try {
					bins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}// end of public void run()
	}

	/**
	 * From here on, the Channel methods return null, false or 0, except isWritable and
	 * writeAndFlush(Object).
	 */
	public ChannelId id() {
		return null;
	}

	public EventLoop eventLoop() {
		return null;
	}

	public Channel parent() {
		return null;
	}

	public ChannelConfig config() {
		return null;
	}

	/**
	 * Reports false even while connected; isWritable reflects the actual shell state.
	 */
	public boolean isOpen() {
		return false;
	}

	public boolean isRegistered() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public ChannelMetadata metadata() {
		return null;
	}

	public SocketAddress localAddress() {
		return null;
	}

	public SocketAddress remoteAddress() {
		return null;
	}

	public ChannelFuture closeFuture() {
		return null;
	}

	/**
	 * True only while the JSch shell channel is connected, so it turns false after
	 * closeImmediately disconnects it.
	 */
	public boolean isWritable() {
		return channel != null && channel.isConnected();
	}

	public long bytesBeforeUnwritable() {
		return 0;
	}

	public long bytesBeforeWritable() {
		return 0;
	}

	public Unsafe unsafe() {
		return null;
	}

	public ChannelPipeline pipeline() {
		return null;
	}

	public ByteBufAllocator alloc() {
		return null;
	}

	public ChannelFuture bind(SocketAddress localAddress) {
		return null;
	}

	public ChannelFuture connect(SocketAddress remoteAddress) {
		return null;
	}

	public ChannelFuture connect(SocketAddress remoteAddress, SocketAddress localAddress) {
		return null;
	}

	public ChannelFuture disconnect() {
		return null;
	}

	public ChannelFuture deregister() {
		return null;
	}

	public ChannelFuture bind(SocketAddress localAddress, ChannelPromise promise) {
		return null;
	}

	public ChannelFuture connect(SocketAddress remoteAddress, ChannelPromise promise) {
		return null;
	}

	public ChannelFuture connect(SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
		return null;
	}

	public ChannelFuture disconnect(ChannelPromise promise) {
		return null;
	}

	/**
	 * Unlike close(), this overload closes nothing.
	 */
	public ChannelFuture close(ChannelPromise promise) {
		return null;
	}

	public ChannelFuture deregister(ChannelPromise promise) {
		return null;
	}

	public Channel read() {
		return null;
	}

	public ChannelFuture write(Object msg, ChannelPromise promise) {
		return null;
	}

	/**
	 * Nothing is buffered to flush: write(Object) already flushes each command.
	 */
	public Channel flush() {
		return null;
	}

	public ChannelFuture writeAndFlush(Object msg, ChannelPromise promise) {
		return null;
	}

	/**
	 * Same behaviour as write(Object), including the null result.
	 */
	public ChannelFuture writeAndFlush(Object msg) {
		return write(msg);
	}

	public ChannelPromise newPromise() {
		return null;
	}

	public ChannelProgressivePromise newProgressivePromise() {
		return null;
	}

	public ChannelFuture newSucceededFuture() {
		return null;
	}

	public ChannelFuture newFailedFuture(Throwable cause) {
		return null;
	}

	public ChannelPromise voidPromise() {
		return null;
	}

	public <T> Attribute<T> attr(AttributeKey<T> key) {
		return null;
	}

	public <T> boolean hasAttr(AttributeKey<T> key) {
		return false;
	}

	/**
	 * Every SshChannel compares equal to any other channel, so a sorted collection keeps only one
	 * of them.
	 */
	public int compareTo(Channel o) {
		return 0;
	}
}
