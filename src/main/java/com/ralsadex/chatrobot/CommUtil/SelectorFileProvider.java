/*
 * Subclasses the support-library FileProvider without adding or overriding any members.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.support.v4.content.FileProvider;

public class SelectorFileProvider extends FileProvider {
}
