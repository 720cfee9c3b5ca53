/*
 * Builds the settings screen from the tp_preferences XML and attaches click handling to the two
 * play-type entries. It enables two entries based on the device: external-storage indexing only
 * when DeviceCompat reports a second SD card, and multi-core optimisation only when the player
 * mode is above 1. onPreferenceClick opens LocalTypesActivity or StreamingTypesActivity for the
 * two wired keys. It returns false for every other key, so the framework's default handling of
 * that preference still runs.
 */
package com.norbelia.android.player.app.misc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

public final class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	// controls
	private Preference localTypePref;
	private Preference streamingTypePref;

	// ------------------

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, hence before
		// super.onCreate and addPreferencesFromResource.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.tp_preferences);

		/**
		 * 播放选项设置
		 */

		this.localTypePref = findPreference(this.getString(R.string.tp_pref_play_local_type_key));
		// findPreference returns null when the key is absent from the XML, so each lookup is
		// checked before a listener or enabled state is set.
		if (this.localTypePref != null)
			this.localTypePref.setOnPreferenceClickListener(this);

		this.streamingTypePref = findPreference(this.getString(R.string.tp_pref_play_streaming_type_key));
		if (this.streamingTypePref != null)
			this.streamingTypePref.setOnPreferenceClickListener(this);

		// 索引
		// List Index
		Preference externalStorage = this.findPreference(this.getString(R.string.tp_pref_list_index_external_storage_key));
		if (externalStorage != null) {
			// 如果存在外卡情况下，才激活
			if (DeviceCompat.getOtherSdCard() == null) { // 卡2不存在，禁用
				// A null second card disables the entry; any non-null result enables it.
				externalStorage.setEnabled(false);
			} else {// 卡2存在，激活
				externalStorage.setEnabled(true);
			}
		}

		// 高级
		// Optimize For Multi-Cores
		Preference multiCores = this.findPreference(this.getString(R.string.tp_pref_advance_optimize_for_multi_cores_key));
		if (multiCores != null) {
			// Player mode above 1 enables the entry, e.g. mode 2 enables it while 1 or 0 disables
			// it.
			if (DeviceCompat.getPlayerMode() > 1) { // 支持
				multiCores.setEnabled(true);
			} else { // 不支持，禁用
				multiCores.setEnabled(false);
			}
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates; no request codes are handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// Stays true only for the two branches that start an activity; every other branch sets
		// false.
		boolean isPreferenceHandled = true;

		// Only the two preferences found by key in onCreate register this listener, so the key
		// reaching equals below is non-null.
		String prefKey = preference.getKey();

		TLog.verbose("<PrefsActivity>", prefKey);
		
		if (prefKey.equals(this.getString(R.string.tp_pref_play_local_type_key))) {
			Intent intent = new Intent(this, LocalTypesActivity.class);
			this.startActivity(intent);
		} else if (prefKey.equals(this.getString(R.string.tp_pref_play_streaming_type_key))) {
			Intent intent = new Intent(this, StreamingTypesActivity.class);
			this.startActivity(intent);
		} else if (prefKey.equals(this.getString(R.string.tp_pref_list_statistics_key))) { // 空间使用情况
			isPreferenceHandled = false;
		}
        // 关于
		else if (prefKey.equals(this.getString(R.string.tp_pref_about_help_key))) { // 帮助信息
			isPreferenceHandled = false;
		} else if (prefKey.equals(this.getString(R.string.tp_pref_about_more_app_key))) { // 音乐应用
			isPreferenceHandled = false;
		} else if (prefKey.equals(this.getString(R.string.tp_pref_about_android_key))) { // Android官方部分
			isPreferenceHandled = false;
		}
		// 帮助我们
		else if (prefKey.equals(this.getString(R.string.tp_pref_helpus_fault_report_key))) { // 发送故障报告
			isPreferenceHandled = false;
		} else if (prefKey.equals(this.getString(R.string.tp_pref_helpus_feedback_key))) { // 发送意见反馈
			isPreferenceHandled = false;
		} else if (prefKey.equals(this.getString(R.string.tp_pref_helpus_share_key))) { // 发送给好友
			isPreferenceHandled = false;
		}

		else {
			isPreferenceHandled = false;
		}

		return isPreferenceHandled;
	}
	
	
}
