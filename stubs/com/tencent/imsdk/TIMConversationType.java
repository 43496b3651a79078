/*
 * Stand-in for the Tencent IM SDK's TIMConversationType (not served here): the kind of a
 * conversation. The in-process store only holds C2C (one-to-one) conversations.
 */
package com.tencent.imsdk;

public enum TIMConversationType {
    Invalid,
    C2C,
    Group,
    System
}
