/*
 * Holds the player's build identity in static fields and formats it for display. init() must run
 * first: it reads the app properties file (passing it to CodecLoader, then taking the channel
 * code, tag flag and build name) and the installed package's version. From these it derives a
 * release type, a localized full version name and the channel flags. The getters then return those
 * cached values. getDetailedInfo() and getAboutText() combine them with CodecLoader's state into
 * multi-line text; before init() they see only the empty defaults.
 */
package com.norbelia.android.player.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.media.CodecLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This class knows its player version
 */
public final class AppVersion {
	
	/**
	 * Filled from the "dc" property. It stays empty until init() finds a non-blank value, and it
	 * drives both the channel flags and the suffix that getVersionCode() appends.
	 */
	private static String channelCode = "";
	private static String tagFlag = "";
	/**
	 * Filled from the "versionname" property, not from the package. The detail and about texts
	 * show the part FileInfo.getFileExtension returns from it as the date.
	 */
	private static String buildDate = "";
	
	private static String versionName = "";
	private static String fullVersionName = "";
	/**
	 * Taken from the installed package. A value of 0 means the package was not read, so
	 * getVersionCode() falls back to the channel code alone.
	 */
	private static int versionCode = 0;
	private static boolean isMarket = false;
	private static boolean isMarketFirstLaunch = false;
	private static boolean isGfan = false;
	private static boolean isAnzhi = false;
	private static boolean isYingYongHui = false;
	
	/**
	 * Chosen by init() from a keyword in the package version name. It stays unknown when no
	 * keyword matches.
	 */
	private static ReleaseType releaseType = ReleaseType.unknown;
	
	/**
	 * Get the package information of this application
	 * @param context The context to query
	 * @return Package information, or null on failure
	 */
	private static PackageInfo getPackageInfo(Context context){
		PackageManager pm = context.getPackageManager();
		PackageInfo packInfo = null;
		try{
			// Flag 0 asks only for the basic fields, which is enough for versionName and
			// versionCode. Any exception is logged and null is returned, so init() skips the
			// package part.
			packInfo = pm.getPackageInfo(context.getPackageName(), 0);
		}catch(PackageManager.NameNotFoundException e){
			TLog.debug("<TPlayerVersion>", "parsePackageInfo() / " + "failed: " + e.toString());
		}catch(Exception e){
			TLog.debug("<TPlayerVersion>", "parsePackageInfo() / " + "failed: " + e.toString());
		}
		return packInfo;
	}
	
	/**
	 * Get channel code
	 * @return Channel code
	 */
	public static String getChannelCode(){
		return channelCode;
	}
	
	/**
	 * Get version code
	 * @return Version code
	 */
	public static String getVersionCode(){
		// The result is built by concatenation. For example, with logging on, versionCode 42 and
		// channel "007" it gives "D42.007". With versionCode 0 it gives "D007", and with no
		// channel it gives "D42".
		String verCode = "";
		if(TLog.isAnyEnabled()){
			verCode += "D";
		}
		if(versionCode > 0){
			verCode += versionCode;
			if((channelCode != null) && (channelCode.length() > 0)){
				verCode += "." + channelCode;
			}
		}else if(channelCode != null){
			verCode += channelCode;
		}
		return verCode;
	}
	
	/**
	 * Get the tag flag
	 * @return Tag flag
	 */
	public static String getTagFlag(){
		return tagFlag;
	}
	
	/**
	 * Check if this copy is for Android market
	 * @return True for Android market; otherwise false
	 */
	public static boolean isMarket(){
		return isMarket;
	}
	
	/**
	 * Check if this copy is the market first launch version (only while logging is enabled)
	 * @return True for the market first launch version; otherwise false
	 */
	public static boolean isMarketFirstLaunch(){
		// This returns true only when the channel flag is set and logging is enabled, so a release
		// build with logging off reports false even for channel "013".
		if(isMarketFirstLaunch && TLog.isAnyEnabled()){
			return true;
		}
		return false;
	}
	
	/**
	 * Check if this copy is for Gfan
	 * @return True for Gfan; otherwise false
	 */
	public static boolean isGfan(){
		return isGfan;
	}
	
	/**
	 * Check if this copy is for Anzhi
	 * @return True for Anzhi; otherwise false
	 */
	public static boolean isAnzhi(){
		return isAnzhi;
	}
	
	/**
	 * Check if this copy is for YingYongHui
	 * @return True for YingYongHui; otherwise false
	 */
	public static boolean isYingYongHui(){
		return isYingYongHui;
	}
	
	/**
	 * Get build date
	 * @return Build date
	 */
	public static String getBuildDate(){
		return buildDate;
	}
	
	/**
	 * Init the class
	 */
	public static void init(){
		TLog.info("<TPlayerVersion>", "init()...");
		
		// Both sources are read up front. If either comes back null, its block is skipped and its
		// fields keep their current values.
		Map properties = FileHelper.loadProperties(PlayerLauncher.appContext);
		PackageInfo packInfo = getPackageInfo(PlayerLauncher.appContext);
		if(properties != null){
			TLog.debug("<TPlayerVersion>", "init() / " +
					"loadProperties OK");
			
			// CodecLoader receives the whole map before this class reads its own three keys.
			CodecLoader.parseProperties(properties);
			
			if(properties != null){
				String fieldName = "";
				String tempValue = "";
				
				fieldName = "dc";
				tempValue = (String) properties.get(fieldName);
				// The value is trimmed. A missing or blank value keeps the previous field value
				// and logs "(default)". The next two keys follow the same pattern.
				if((tempValue != null) && (tempValue.length() > 0)){
					tempValue = tempValue.trim();
				}
				if((tempValue != null) && (tempValue.length() > 0)){
					channelCode = tempValue;
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + channelCode);
				}else{
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + channelCode + "(default)");
				}
				
				fieldName = "tagflag";
				tempValue = (String) properties.get(fieldName);
				if((tempValue != null) && (tempValue.length() > 0)){
					tempValue = tempValue.trim();
				}
				if((tempValue != null) && (tempValue.length() > 0)){
					tagFlag = tempValue;
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + tagFlag);
				}else{
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + tagFlag + "(default)");
				}
				
				fieldName = "versionname";
				tempValue = (String) properties.get(fieldName);
				if((tempValue != null) && (tempValue.length() > 0)){
					tempValue = tempValue.trim();
				}
				if((tempValue != null) && (tempValue.length() > 0)){
					// The "versionname" key fills buildDate; versionName itself comes only from
					// the package info.
					buildDate = tempValue;
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + buildDate);
				}else{
					TLog.debug("<TPlayerVersion>", "parseProperties() / " + fieldName + ": " + buildDate + "(default)");
				}
			}
		}
		if(packInfo != null){
			TLog.debug("<TPlayerVersion>", "init() / " +
					"loadPackageInfo OK");
			
			Context context = PlayerLauncher.appContext;
			if((context == null) || (packInfo == null)
					|| (packInfo.versionName == null)){
				TLog.debug("<TPlayerVersion>", "parsePackageInfo() failed: null param");
			}else{
				TLog.debug("<TPlayerVersion>", "parsePackageInfo() / " +
						"versionName=" + packInfo.versionName +
						", versionCode=" + packInfo.versionCode
						);
				versionName = packInfo.versionName;
				versionCode = packInfo.versionCode;
				
				// The type is reset first so that a repeated init() cannot keep a type from an
				// earlier name.
				releaseType = ReleaseType.unknown;
				// Lowercasing makes the keyword match case-insensitive, and fullVersionName keeps
				// that lowercase form. For example, "2.1 Beta" becomes "2.1 beta", is typed beta,
				// and has "beta" replaced by the localized string.
				fullVersionName = versionName.trim().toLowerCase();
				// "official" counts only as a suffix, while "preview" and "beta" match anywhere,
				// and the first match wins. A name containing both "preview" and "beta" is
				// therefore typed preview. An empty resource string leaves the keyword in place.
				if(fullVersionName.endsWith("official")){
					releaseType = ReleaseType.official;
					String tempValue = context.getString(R.string.tp_app_official_release);
					if((tempValue != null) && (tempValue.length() > 0)){
						fullVersionName = fullVersionName.replace("official", tempValue);
					}
				}else if(fullVersionName.contains("preview")){
					releaseType = ReleaseType.preview;
					String tempValue = context.getString(R.string.tp_app_preview_release);
					if((tempValue != null) && (tempValue.length() > 0)){
						fullVersionName = fullVersionName.replace("preview", tempValue);
					}
				}else if(fullVersionName.contains("beta")){
					releaseType = ReleaseType.beta;
					String tempValue = context.getString(R.string.tp_app_beta_release);
					if((tempValue != null) && (tempValue.length() > 0)){
						fullVersionName = fullVersionName.replace("beta", tempValue);
					}
				}
			}
		}
		// Each flag is cleared and then set only by an exact channel-code match. This runs even
		// when both sources failed, so with an empty channel every flag is false. The codes
		// differ, so at most one flag is true.
		isMarket = false;
		if("002".equals(channelCode)){
			isMarket = true;
			TLog.debug("<TPlayerVersion>", "init() / " + "It is only for Android Market");
		}
		isMarketFirstLaunch = false;
		if("013".equals(channelCode)){
			isMarketFirstLaunch = true;
			TLog.debug("<TPlayerVersion>", "init() / " + "It is market first launch version");
		}
		isGfan = false;
		if("011".equals(channelCode)){
			isGfan = true;
			TLog.debug("<TPlayerVersion>", "init() / " + "It is only for Gfan");
		}
		isAnzhi = false;
		if("014".equals(channelCode)){
			isAnzhi = true;
			TLog.debug("<TPlayerVersion>", "init() / " + "It is only for Anzhi");
		}
		isYingYongHui = false;
		if("012".equals(channelCode)){
			isYingYongHui = true;
			TLog.debug("<TPlayerVersion>", "init() / " + "It is only for YingYongHui");
		}
	}
	
	/**
	 * Get detailed information
	 * @return Detailed information
	 */
	public static String getDetailedInfo(){
		String tempInfo;
		String detailedInfo = "";
		
		String propBuildDate = buildDate;
		detailedInfo += ">>" + "TPlayer";
		if((buildDate != null) && (buildDate.length() > 0)){
			// The "adr_TPlayer_" prefix is stripped so only the rest of the build name is shown.
			detailedInfo += "\n  >>Name: " + buildDate.replace("adr_TPlayer_", "");
		}
		if(versionName != null){
			if(versionName.length() > 0){
				detailedInfo += "\n  >>Version: " + versionName;
			}
			// The device display name and the " D" logging marker are added whenever versionName
			// is non-null, even if it is empty.
			if(DeviceCompat.hasDisplayName()){
				detailedInfo += " " +
					PlayerLauncher.appContext.getString(R.string.tp_app_special, DeviceCompat.getDisplayName());
			}
			if(TLog.isAnyEnabled()){
				detailedInfo += " D";
			}
		}
		
		detailedInfo += "\n  >>Code : " + getVersionCode();

		String dateString = propBuildDate;
		if((dateString != null) && (dateString.length() > 0)){
			// The date comes from the part of the build name that FileInfo.getFileExtension
			// returns. An empty result omits the Date line.
			dateString = FileInfo.getFileExtension(dateString);
		}
		if((dateString != null) && (dateString.length() > 0)){
			String buildDate = dateString.trim();
			// Only a six-digit integer is reformatted. For example, "123456" becomes "2012-34-56";
			// any other value is shown as it stands.
			if(UrlUtil.isInteger(buildDate) && (buildDate.length() == 6)){
				buildDate = "20" + buildDate.substring(0, 2) +
					"-" + buildDate.substring(2, 4) +
					"-" + buildDate.substring(4, 6);
			}
			detailedInfo += "\n  >>Date: " + buildDate;
		}
		
		//add codecs status
		tempInfo = CodecLoader.describeLoadStatus();
		detailedInfo += "\n  >>Libs: " + tempInfo;

		// The codec version fields are refreshed before they are read below.
		CodecLoader.refreshCodecVersion();		
		// Exactly one branch runs: an external codec is present, the built-in library failed, or
		// the built-in library is active.
		if(CodecLoader.hasExternalCodec()){
			detailedInfo += "\n>>Active codecs (outside)";
			detailedInfo += "\n  >>Platform: " + CodecLoader.getFfmpegArch();
			detailedInfo += "\n  >>Version: " + CodecLoader.installedCodecName +
					"/" + CodecLoader.installedCodecCode;
			
			// "Best codec" requires the external codec's architecture to equal the CPU's and
			// needsCodecUpdate to report false. Otherwise the expected platform and version are
			// listed.
			if( CodecLoader.getCpuArchName().equals(CodecLoader.getFfmpegArch()) &&
				!CodecLoader.needsCodecUpdate(CodecLoader.installedCodecName, CodecLoader.installedCodecCode)){
				detailedInfo += "\n  >>It is the best codec";
			}else{
				detailedInfo += "\n>>Codecs expected";
				detailedInfo += "\n  >>Platform: " + CodecLoader.getCpuArchName();
				detailedInfo += "\n  >>Version: " + CodecLoader.codecVersionName +
						"/" + CodecLoader.codecVersionCode;
			}
		}else if(CodecLoader.isFfmpegFailed()){
			detailedInfo += "\n>>No Active Codecs Found";
			detailedInfo += "\n>>Codecs expected";
			detailedInfo += "\n  >>Platform: " + CodecLoader.getCpuArchName();
			detailedInfo += "\n  >>Version: " + CodecLoader.codecVersionName +
					"/" + CodecLoader.codecVersionCode;
		}else{
			detailedInfo += "\n>>Active codecs / inside";
			detailedInfo += "\n  >>Platform: " + CodecLoader.getFfmpegArch();
			detailedInfo += "\n  >>Version: " + CodecLoader.codecVersionName +
					"/" + CodecLoader.codecVersionCode;
			// For the built-in codec only the architecture is compared, and the expected lines
			// repeat the same version.
			if( !CodecLoader.getCpuArchName().equals(CodecLoader.getFfmpegArch())){
				detailedInfo += "\n>>Codecs expected";
				detailedInfo += "\n  >>Platform: " + CodecLoader.getCpuArchName();
				detailedInfo += "\n  >>Version: " + CodecLoader.codecVersionName +
						"/" + CodecLoader.codecVersionCode;
			}else{
				detailedInfo += "\n  >>It is the best codec";
			}
		}
		
		Context context = null;
		if(PlayerLauncher.appContext != null){
			context = PlayerLauncher.appContext;
		}
		PackageManager pm = null;
		if(context != null){
			pm = context.getPackageManager();
		}
		ArrayList<String> unusedCodecs = null;
		
		// A null list omits the whole section. Each entry is looked up as an installed package
		// name, and one that is not found is only logged, so its version line is missing.
		unusedCodecs = CodecLoader.getInactiveCodecs();
		if(unusedCodecs != null){
			detailedInfo += "\n>>Inactive codecs (unused)";
			Iterator<String> iter = unusedCodecs.iterator();
			while(iter.hasNext()){
				String unusedCodec = iter.next();
				detailedInfo += "\n  >>" + unusedCodec;
				if(pm != null){
					try{
						PackageInfo packInfo = pm.getPackageInfo(unusedCodec, 0);
						if((packInfo != null) && (packInfo.versionName != null)){
							detailedInfo += "\n  >>Version: " +
									packInfo.versionName + "/" +
									packInfo.versionCode;
						}
					}catch(PackageManager.NameNotFoundException notFound){
						TLog.debug("<TPlayerVersion>", notFound.toString());
					}
				}//END if(pm != null)
			}//END while(iter.hasNext())
			String unusedSemantic = "";
			// Any size above one gives "them". A non-null empty list still prints the header and
			// "it".
			if(unusedCodecs.size() > 1){
				unusedSemantic = "them";
			}else{
				unusedSemantic = "it";
			}
			detailedInfo += "\n  >>It is recommended to remove " +
					unusedSemantic +
					" for saving space";
		}//END if(unusedCodecs != null)
		
		unusedCodecs = CodecLoader.getOutdatedCodecs();
		if(unusedCodecs != null){
			detailedInfo += "\n>>Outdated codecs (unused)";
			Iterator<String> iter = unusedCodecs.iterator();
			while(iter.hasNext()){
				String unusedCodec = iter.next();
				detailedInfo += "\n  >>" + unusedCodec;
				if(pm != null){
					try{
						PackageInfo packInfo = pm.getPackageInfo(unusedCodec, 0);
						if((packInfo != null) && (packInfo.versionName != null)){
							detailedInfo += "\n  >>Version: " +
									packInfo.versionName + "/" +
									packInfo.versionCode;
						}
					}catch(PackageManager.NameNotFoundException notFound){
						TLog.debug("<TPlayerVersion>", notFound.toString());
					}
				}//END if(pm != null)
			}//END while(iter.hasNext())
			String unusedSemantic = "";
			if(unusedCodecs.size() > 1){
				unusedSemantic = "them";
			}else{
				unusedSemantic = "it";
			}
			detailedInfo += "\n  >>It is recommended to remove " +
					unusedSemantic +
					" for saving space";
		}//END if(unusedCodecs != null)
		return detailedInfo;
	}

	/**
	 * Get full version name
	 * @return Full version name
	 */
	public static String getFullVersionName(){
		return fullVersionName;
	}
	
	/**
	 * Get about information
	 * @return About information
	 */
	public static String getAboutText(){
		String aboutText = "";
		String tempInfo;
		
		String propBuildDate = buildDate;
		// The app name resource is the second fallback when fullVersionName is empty.
		String nameStr = PlayerLauncher.appContext.getString(R.string.tp_app_name);
		
		// The version line uses the first non-empty value among fullVersionName, the app name
		// resource and "TPlayer".
		if(fullVersionName != null){
			if((fullVersionName != null) && (fullVersionName.length() > 0)){
				aboutText += PlayerLauncher.appContext.getString(R.string.tp_dialog_about_version_name) + ": " +
							 fullVersionName;
			}else if((nameStr != null) && (nameStr.length() > 0)){
				aboutText += PlayerLauncher.appContext.getString(R.string.tp_dialog_about_version_name) + ": " +
						 	 nameStr;
			}else{
				aboutText += PlayerLauncher.appContext.getString(R.string.tp_dialog_about_version_name) + ": " +
						 	 "TPlayer";
			}
			if(DeviceCompat.hasDisplayName()){
				aboutText += " " + PlayerLauncher.appContext.getString(R.string.tp_app_special, DeviceCompat.getDisplayName());
			}
		}
		
		tempInfo = PlayerLauncher.appContext.getString(R.string.tp_dialog_about_version_code) + ": " + getVersionCode();
		aboutText += "\n" + tempInfo;
		
		String dateString = propBuildDate;
		if((dateString != null) && (dateString.length() > 0)){
			dateString = FileInfo.getFileExtension(dateString);
		}
		if((dateString != null) && (dateString.length() > 0)){
			String buildDate = dateString.trim();
			if(UrlUtil.isInteger(buildDate) && (buildDate.length() == 6)){
				buildDate = "20" + buildDate.substring(0, 2) +
					"-" + buildDate.substring(2, 4) +
					"-" + buildDate.substring(4, 6);
			}
			tempInfo = PlayerLauncher.appContext.getString(R.string.tp_dialog_about_date) + ": " + buildDate;
		}else{
			tempInfo = "";
		}
		// The date line is added on its own line only when a date was found.
		if((aboutText != null) && (aboutText.length() > 0)){
			if((tempInfo != null) && (tempInfo.length() > 0)){
				aboutText += "\n" + tempInfo;
			}
		}else if((tempInfo != null) && (tempInfo.length() > 0)){
			aboutText = tempInfo;
		}
		
		return aboutText;
	}
}
