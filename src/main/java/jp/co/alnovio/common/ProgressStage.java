/*
 * Nine named stages; each constant's ordinal follows its declaration order, starting at NULL.
 */
package jp.co.alnovio.common;

enum ProgressStage {
    NULL,
    DOWNLOAD,
    SAVE_FILE,
    DISK_LESS,
    NET_CONNECT,
    MEM_LESS,
    VERIFY,
    LOAD_LIST,
    READ_LIST
}
