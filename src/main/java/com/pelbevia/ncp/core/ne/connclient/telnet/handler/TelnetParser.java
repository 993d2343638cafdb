package com.pelbevia.ncp.core.ne.connclient.telnet.handler;

import static com.pelbevia.ncp.core.ne.connclient.telnet.handler.TelnetProtocol.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;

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
     * Collects the replies for one message. write only queues them; they go out on the next flush.
     */
    private final ByteBuf negotiationBuffer = ByteBufAllocator.DEFAULT.buffer();


    /**
     * 接收传递的参数进行解析
     */
    public void parse(ChannelHandlerContext ctx, String msg) {
        ByteBuf bufRcvd = recognizeMsg(ctx, msg);




        // The original string travels on, IAC sequences included. bufRcvd only decides whether it
        // travels: it must be non-empty and its first byte non-zero.
        if(bufRcvd.isReadable() && bufRcvd.readBoolean()) {
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * 解析第一层命令
     */
    private ByteBuf recognizeMsg(ChannelHandlerContext ctx, String e) {
        byte[] bytes = e.getBytes();
        ByteBuf bufRcvd = ByteBufAllocator.DEFAULT.buffer();
        for (byte b : bytes){
            ReturnType res = add(b,bufRcvd);
            switch (res) {
                case COMMON_CHAR: // 命令结束，非协议命令，添加到正常消息队列
                    // COMMON_CHAR also covers the TERMTYPE and NAWS sub-negotiation replies, so
                    // those land in bufRcvd along with plain characters.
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
            // 写入发送缓存区
            ctx.channel().write(negotiationBuffer);
            negotiationBuffer.clear();
        }
        return bufRcvd;
    }


    /**
     * Feeds one byte through the state machine and tells recognizeMsg where the response goes.
     */
    private ReturnType add(byte b, ByteBuf bufRcvd) {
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
                else
                    curStatus = States.RCVD_CMD;
                return  ReturnType.TEL_OPT_CONT;
            case RCVD_CMD:
                option = b;
                curStatus = States.INIT;
                // optNegResponse may write into bufRcvd itself (DO TERMTYPE, DO NAWS) and then
                // return an empty array.
                response = optNegResponse(bufRcvd);
                return ReturnType.TEL_OPT_RESULT;
            case RCVD_SUBOPT:
                option = b;
                curStatus = States.SUBOPT_CONT;
                return ReturnType.TEL_OPT_CONT;
            case SUBOPT_CONT:
                if ( b == SE ) {
                    curStatus = States.INIT;
                    if ( option == TERMTYPE ) {
                        response = TelnetProtocol.BEGIN_TTY_SUB;
                        return ReturnType.COMMON_CHAR;
                    }
                    if ( option == NAWS ) {
                        response = TelnetProtocol.WIND_SIZE;
                        return ReturnType.COMMON_CHAR;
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
    private byte[] optNegResponse(ByteBuf bufRcvd) {
        // The reply keeps the server's option. For example, IAC WILL ECHO (-1,-5,1) gets IAC DO
        // ECHO (-1,-3,1).
        byte resCmd=0,resOpt=option;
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
                // Of the DO requests, only RFC (33) is accepted; all others get WONT.
                if (option == RFC)
                    resCmd = WILL;

                // 终端类型
                if (option == TERMTYPE) {
                    bufRcvd.writeBytes(TelnetProtocol.DO_TERMTYPE);
                    return new byte[0];
                } else if ( option == NAWS ) {
                    // 终端窗口大小
                    bufRcvd.writeBytes(TelnetProtocol.WIND_SIZE);
                    return new byte[0];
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
