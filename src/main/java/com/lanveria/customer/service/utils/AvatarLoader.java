/*
 * Loads the configured avatar into an ImageView through Picasso. The address comes from the
 * ConversationManager config, and the bundled default avatar drawable is used when there is no
 * manager or no address.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.ConversationManager;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * 头像加载工具类
 */
public class AvatarLoader {

	/**
	 * 加载头像，可为本地文件或网络地址，否则使用默认头像
	 * */
	public static void loadAvatar(Context context, ImageView imageView) {

		ConversationManager manager = ConversationManager
				.getInstance(context);
		// A null manager, like an empty avatar string, shows the default drawable directly, with
		// no file or network load.
		if (manager != null) {
			String avatar = manager.getConfig().getAvatar();
			if(!TextUtils.isEmpty(avatar)){
				// A path that names an existing file is loaded as a file URI. Anything else, such
				// as a web address, goes to Picasso as a string, with the default drawable shown
				// as placeholder while it loads.
				File file = new File(avatar);
				if(file.exists()){
					Picasso.with(context).load(Uri.fromFile(file))
					.placeholder(R.drawable.lanveria_kefu_default_avatar).into(imageView);
				}else{
					Picasso.with(context).load(avatar)
					.placeholder(R.drawable.lanveria_kefu_default_avatar).into(imageView);
				}
			}else {
				Picasso.with(context)
				.load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			}
		}else {
			Picasso.with(context)
			.load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
		}
	}

	/**
	 * 从配置的网络地址加载头像，否则使用默认头像
	 * */
	public static void loadAvatarFromUrl(Context context, String url, ImageView imageView) {
		ConversationManager manager = ConversationManager
				.getInstance(context);
		if (manager != null) {
			String avatar = manager.getConfig().getAvatarUrl();
			if(!TextUtils.isEmpty(avatar)){
				Picasso.with(context).load(avatar)
				.placeholder(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			}else {
				Picasso.with(context)
				.load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			}
		}else {
			Picasso.with(context)
			.load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
		}
	}

}
