/*
 * Builds modal loading dialogs from resources looked up by name at runtime, one with a message
 * line and one without, and shows them at once. Both creators take the same steps in the same
 * order: inflate, set the loading background, set the content view, size and center the window,
 * set the pop animation, show. Each returns the dialog, and the caller keeps it so it can later
 * pass it to closeDialog.
 */
package com.vellalia.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingDialogUtil {
	
	/**
	 * 显示一个文本loading页面
	 * @param context
	 * @param msg
	 * @return
	 */
	@SuppressLint("NewApi") 
	public static Dialog createTextLoadingDialog(Context context , String msg) {
	
		LayoutInflater inflater = LayoutInflater.from(context);
		// Every resource here is resolved by its name through ResourceUtil, so these strings must
		// match the layout, id, drawable and style names in the host app's resources.
		View v = inflater.inflate(ResourceUtil.getLayoutId(context,"dialog_loading"), null);
		
		LinearLayout llLoading = v.findViewById(ResourceUtil.getId(context,"ll_loading"));
        llLoading.setBackgroundResource(ResourceUtil.getDrawableId(context,"loading_bg"));
        
		LinearLayout layout = v
				.findViewById(ResourceUtil.getId(context,"dialog_loading_view"));// 加载布局

		TextView tipTextView = v.findViewById(ResourceUtil.getId(context,"tipTextView"));// 提示文字
		// msg is shown as given, so the caller supplies the full wording.
		tipTextView.setText(msg);// 设置提示文字内容
		Dialog loadingDialog = new Dialog(context, ResourceUtil.getStyleId(context,"MyDialogStyle"));
		
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		// Touches outside the dialog are ignored, so a stray tap does not close it while the work
		// is still running.
		loadingDialog.setCanceledOnTouchOutside(false);
		// The content is the view found by dialog_loading_view, not the inflated root, stretched
		// to fill the dialog in both directions.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		
		Window window = loadingDialog.getWindow();
		// getAttributes hands back the window's parameters; the width and height edits below only
		// take effect once they are passed back through setAttributes.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT; // 宽度
		// The window spans the full screen width, and its height follows the content.
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT; // 高度
		window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
		window.setAttributes(lp);
		window.setWindowAnimations(ResourceUtil.getStyleId(context,"PopWindowAnimStyle"));
		// The dialog is already visible when it is returned, so the caller only has to keep the
		// reference for closing.
		loadingDialog.show();
		return loadingDialog;
	}
	
	
	/**
	 * 创建一个通用的不带文本的loading弹出显示
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi") 
	public static Dialog createLoadingDialog(Context context ) {
		 LayoutInflater inflater = LayoutInflater.from(context);
		 // Same steps as createTextLoadingDialog, but with the dialog_loading_no_text layout,
		 // which has no text view to fill.
		 View v = inflater.inflate(ResourceUtil.getLayoutId(context,"dialog_loading_no_text"), null);
        	 
		 LinearLayout layout = v.findViewById(ResourceUtil.getId(context,"dialog_loading_view"));// 加载布局
		 LinearLayout llLoading = v.findViewById(ResourceUtil.getId(context,"ll_loading"));
         llLoading.setBackgroundResource(ResourceUtil.getDrawableId(context,"loading_bg"));
         
		 Dialog loadingDialog = new Dialog(context, ResourceUtil.getStyleId(context,"MyDialogStyle"));
         loadingDialog.setCancelable(true);// 可以用“返回键”取消
         loadingDialog.setCanceledOnTouchOutside(false);
         loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
         
         Window window = loadingDialog.getWindow();
         WindowManager.LayoutParams lp = window.getAttributes();
         lp.width = LinearLayout.LayoutParams.MATCH_PARENT; // 宽度
         lp.height =LinearLayout.LayoutParams.WRAP_CONTENT; // 高度
         window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置
         window.setAttributes(lp);
         window.setWindowAnimations(ResourceUtil.getStyleId(context,"PopWindowAnimStyle")); 
         loadingDialog.show();
        return loadingDialog;
	}

	/**
	 * Does nothing when dialog is null or is not showing, so it can be called more than once for
	 * the same dialog.
	 */
	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
