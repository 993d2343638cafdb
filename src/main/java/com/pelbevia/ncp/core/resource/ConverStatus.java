/*
 * Two-constant enum naming conversation progress; it carries no fields or behaviour.
 */
package com.pelbevia.ncp.core.resource;

public enum ConverStatus {

    /**
     * ConnInit表示连接命令完成, DataStatus表示数据命令执行完毕
     */
    CONNINIT,
    DATASTATUS

}
