package com.pelbevia.ncp.core.ne.connclient.telnet.handler;

import static com.pelbevia.ncp.core.ne.connclient.telnet.handler.TelnetProtocol.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析服务端返回字符串中的Telnet协议命令，回复选项协商，并将普通消息继续向后传递
 */
public class TelnetParser {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * State carries over between parse calls, so a command split across two messages continues
     * where it stopped. This means one parser per connection. SB leads to RCVD_SUBOPT, then
     * SUBOPT_CONT until SE.
     */
    private enum States {
        INIT,         // pending to receive command or char      初始状态
        RCVD_IAC,     // received IAC                            接收IAC
        RCVD_CMD,     // received command                        接收命令
        RCVD_SUBOPT,  // received sub option negotiation type    接收子命令
        SUBOPT_CONT   // received sub option negotiation params  接收子命令
    }
    // 结果类型
    public enum ReturnType {
        COMMON_CHAR,       // 普通字符，即非协议
        TEL_OPT_RESULT,    // option negotiation result，协议命令回复结果
        TEL_OPT_CONT       // still incompletes，协议命令未完成
    }

    private States curStatus = States.INIT;   // 初始状态
    /**
     * Holds the bytes produced by the latest add() call. recognizeMsg reads them right after that
     * call returns; TEL_OPT_CONT leaves them unchanged.
     */
    private volatile byte[] response;
    private byte command = CMD_UNSET; // 未设定
    private byte option = OPT_UNSET; // 未设定

    private final static byte CMD_UNSET = (byte)0; // 命令未设定

    private final static byte OPT_UNSET = (byte)0; // 选项未设定

    /**
     * Collects the replies for one message; a copy of them is sent once the message is parsed.
     */
    private final ByteBuf negotiationBuffer = Unpooled.buffer();


    /**
     * 接收传递的参数进行解析
     */
    public void parse(ChannelHandlerContext ctx, String msg) {
        ByteBuf bufRcvd = recognizeMsg(ctx, msg);




        // The original string travels on, IAC sequences included, decoded with the platform
        // charset. bufRcvd only decides whether it travels: it must be non-empty and its first
        // byte non-zero.
        if(bufRcvd.isReadable() && bufRcvd.readBoolean()) {
            ctx.fireChannelRead(new String(msg.getBytes(CharsetUtil.ISO_8859_1)));
        }
        bufRcvd.release();
    }

    /**
     * 解析第一层命令
     */
    private ByteBuf recognizeMsg(ChannelHandlerContext ctx, String msg) {
        // TelnetClientInitializer decodes with ISO-8859-1, so each char is one byte as received.
        byte[] bytes = msg.getBytes(CharsetUtil.ISO_8859_1);
        ByteBuf bufRcvd = ByteBufAllocator.DEFAULT.buffer();
        for (byte b : bytes){
            ReturnType res = add(b);
            switch (res) {
                case COMMON_CHAR: // 命令结束，非协议命令，添加到正常消息队列
                    if(response!=null && response.length>0) {
                        bufRcvd.writeBytes(response);
                    }
                    break;
                case TEL_OPT_RESULT: // 命令结束，协议命令，发送到服务端
                    if(response!=null && response.length>0){
                        negotiationBuffer.writeBytes(response);
                    }
                    break;
                case TEL_OPT_CONT:
                    // 未完成不做任何处理
                    break;
            }
        }
        if(negotiationBuffer.isReadable()){
            // 发送给服务端；发送的是副本，缓存区清空后留给下一条消息
            ctx.channel().writeAndFlush(negotiationBuffer.copy());
            negotiationBuffer.clear();
        }
        return bufRcvd;
    }


    /**
     * Feeds one byte through the state machine and tells recognizeMsg where the response goes.
     */
    private ReturnType add(byte b) {
        switch (curStatus) {
            case INIT:
                if ( b == IAC ) {
                    curStatus = States.RCVD_IAC;
                    return ReturnType.TEL_OPT_CONT ;
                } else {
                    response = new byte[]{b};
                    return ReturnType.COMMON_CHAR;
                }
            case RCVD_IAC:
                command = b;
                if (command == SB)
                    curStatus = States.RCVD_SUBOPT;
                else if (command >= WILL && command <= DONT)
                    curStatus = States.RCVD_CMD;
                else {
                    // two-byte commands (GA, NOP, ...) take no option; IAC IAC is a data byte 0xFF
                    curStatus = States.INIT;
                    if (command == IAC) {
                        response = new byte[]{b};
                        return ReturnType.COMMON_CHAR;
                    }
                }
                return  ReturnType.TEL_OPT_CONT;
            case RCVD_CMD:
                option = b;
                curStatus = States.INIT;
                response = optNegResponse();
                return ReturnType.TEL_OPT_RESULT;
            case RCVD_SUBOPT:
                option = b;
                curStatus = States.SUBOPT_CONT;
                return ReturnType.TEL_OPT_CONT;
            case SUBOPT_CONT:
                if ( b == SE ) {
                    curStatus = States.INIT;
                    // 终端类型与窗口大小作为协商回复发送给服务端
                    if ( option == TERMTYPE ) {
                        response = TelnetProtocol.VT100;
                        return ReturnType.TEL_OPT_RESULT;
                    }
                    if ( option == NAWS ) {
                        response = TelnetProtocol.SET_WIN_SIZE;
                        return ReturnType.TEL_OPT_RESULT;
                    }
                    logger.warn("Unsupported sub-option negotiation type: "
                            + option
                            + ". This negotiation is ignored!" );
                }
                // Every byte inside a sub-negotiation, IAC included, is swallowed until SE.
                // Unsupported options are logged and dropped.
                return ReturnType.TEL_OPT_CONT;
        }
        return null;
    }

    /**
     * 根据服务端的协商命令生成回复
     */
    private byte[] optNegResponse() {
        // The reply keeps the server's option. For example, IAC WILL ECHO (-1,-5,1) gets IAC DO
        // ECHO (-1,-3,1).
        byte resCmd=CMD_UNSET,resOpt=option;
        switch (command) {
            case IAC:
                break;
            case WILL:
                // will from the server... reply with "do" for SGA and ECHO, otherwise "don't"
                    resCmd = DONT;
                    if ( option == SGA )
                        resCmd = DO;
                    if ( option == ECHO )
                        resCmd = DO;
                break;
            case WONT:
                // won't from the server... reply with don't
                resCmd = DONT;
                break;
            case DO:
                // 默认拒绝do的指令
                resCmd = WONT;
                // Of the DO requests, RFC (33) and TERMTYPE are accepted and NAWS is answered with
                // the window size; all others get WONT.
                if (option == RFC || option == TERMTYPE)
                    resCmd = WILL;

                if ( option == NAWS ) {
                    // 终端窗口大小
                    return TelnetProtocol.SET_WIN_SIZE;
                }
                break;
            case DONT:
                // don't from the server... reply with won't
                resCmd = WONT;
                break;
        }
        if(command == DO && option == NAWS)
            return new  byte[0];
        byte[] result = {IAC,resCmd,resOpt};
        return result;
    }

}
