/*
 * Holds the telnet option codes, command bytes and fixed byte sequences that TelnetParser compares
 * incoming bytes against and writes back as replies. Commands are signed Java bytes, so the values
 * 0xF0 to 0xFF appear here as -16 to -1.
 */
package com.pelbevia.ncp.core.ne.connclient.telnet.handler;

public class TelnetProtocol {

    public static final byte ECHO = 1;           // 回显
    public static final byte SGA = 3;            // 抑制继续进行
    public static final byte STATUS = 5;         // 状态
    public static final byte TERMTYPE = 24;      // 终端类型
    public static final byte NAWS = 31;          // 窗口大小
    public static final byte TERMSPEED = 32;     // 终端速度
    public static final byte RFC = 33;           // 流量控制
    public static final byte XDISPLOC = 35;      // X 显示位置
    public static final byte NEWENV = 39;        // 环境选项
    public static final byte SE = -16;   // 子协商（SB）结束
    public static final byte SB = -6;    // 开始子协商选项
    /**
     * WILL, WONT, DO and DONT must stay consecutive (-5 to -2), because TelnetParser classifies a
     * command with the test command >= WILL && command <= DONT.
     */
    public static final byte WILL= -5;   // 请求或同意启用
    public static final byte WONT= -4;   // 禁止或拒绝启用
    public static final byte DO= -3;     // 同意启用
    public static final byte DONT= -2;   // 拒绝启用
    public static final byte IAC= -1;   // 解释为命令(Interpret As Command)



    // 将终端改为char模式
    public static final byte [] CHAR_MODE = {IAC, WILL, ECHO,IAC, WILL, SGA};
    // Terminal type setup
    public static final byte[] VT100   = { IAC, SB, TERMTYPE, 0, 'v', 't', '1', '0', '0', IAC, SE };
    public static final byte[] XTERM   = { IAC, SB, TERMTYPE, 0, 'X', 'T', 'E', 'R', 'M', IAC, SE };
    public static final byte[] ANSI    = { IAC, SB, TERMTYPE, 0, 'A', 'N', 'S', 'I', IAC, SE };
    // 数据格式为：宽、高各占两个字节
    public static final byte [] SET_WIN_SIZE = {IAC,WILL,NAWS,IAC,SB,NAWS,127,127,127,127,IAC,SE};
    public static final byte[] WIND_SIZE = { IAC, DO, NAWS};
    public static final byte[] DO_TERMTYPE = { IAC, DO, TERMTYPE};
    public static final byte[] BEGIN_TTY_SUB = { IAC, SB, TERMTYPE, 1 ,IAC,SE};

}
