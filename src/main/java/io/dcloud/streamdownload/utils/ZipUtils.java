package io.dcloud.streamdownload.utils;

/**
 * 解压工具，即 io.dcloud.common.util.ZipUtils
 */
public class ZipUtils extends io.dcloud.common.util.ZipUtils {
}
