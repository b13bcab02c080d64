/*
 * Two enumerated style values, with ordinal 0 for RED and 1 for BLUE.
 */
package com.ic.c8557.com_97a.update

enum class NoticeDialogStyle {
    RED, BLUE
}
