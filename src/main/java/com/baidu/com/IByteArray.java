/*
 * Defines one method that implementing types use to give their contents as bytes.
 */
package com.baidu.com;

public interface IByteArray {
    public byte[] toByteArray();

}
