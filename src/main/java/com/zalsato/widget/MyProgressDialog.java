package com.zalsato.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局只有一个的加载对话框。show 时如已有一个在显示，先关掉旧的。
 */
public class MyProgressDialog {

	private static ProgressDialog sDialog;

	/**
	 * @param indeterminate 是否为不确定进度（转圈）
	 * @param cancelable    是否可以按返回键取消
	 */
	public static void show(Context context, boolean indeterminate, boolean cancelable) {
		hideDialog();
		sDialog = ProgressDialog.show(context, null, "加载中...", indeterminate, cancelable);
	}

	/**
	 * 关掉当前显示的对话框，没有时什么也不做。
	 */
	public static void hideDialog() {
		if (sDialog != null) {
			if (sDialog.isShowing()) {
				sDialog.dismiss();
			}
			sDialog = null;
		}
	}
}
