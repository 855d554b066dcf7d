package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterParser {

	/*
	 * The download manager never deals with tweets directly
	 * This parser downloads a tweet (or attempts to), extracts the video variants, lets the hooks select one and passes it along for download
	 * 
	 * Twitter does not allow users (including us) to access videos directly, they must make a JS call to get a token and information about the video
	 * 
	 */
	
	// output variables
	private int error;
	private String errorExtra;
	String tweetId;
	private String track;
	private List<String> targetUrls;
	private boolean isGif;
	
	// internal variables
	private volatile boolean stop;
	private boolean hasSucceeded;
	private String original_url;
	private UrlTools currentUrlDownload;
	/**
	 * null after a failed auth. Otherwise it holds the authorization header and, when found,
	 * x-guest-token.
	 */
	List<Map.Entry<String, String>> authHeaders;
	private Hooks hooks = new Hooks(){};
	private String suggestedTweetId;
	
	public interface Hooks{
		/*
		 * These functions provide callback mechanisms for the parser required for TwitterParserGUI
		 * They are initialised with a default implementation
		 * Use setHooks to change them to something else
		 */
		
		/*
		 * Selectes the resolution to use from a picklist
		 * 
		 * @param list List&ltString&gt of available resolutions
		 */
		default String selectResolutionHook(List<String> list){
			// The default picks the first entry, which is the first listed variant or playlist
			// line.
			return list.get(0);
		}
		
		/*
		 * Hook for debugging that is not sent via a network call
		 * 
		 * @param txt Debugging data
		 */
		default void debugHook(String txt){
		}
		
		/*
		 * Hook for debugging that is sent via a network call
		 * 
		 * @param txt Debugging data
		 */
		default void debugRemoteHook(String txt){
		}
		
		/*
		 * For GUI
		 * @param percent New progress bar percentage to be set (green)
		 */
		default void notifyProgressHook(int percent){
		}

	}
	
	/**
	 * The parser is reusable. runBlocking calls init at every start. hooks, authHeaders and
	 * suggestedTweetId are not reset between runs.
	 */
	public TwitterParser(){
		currentUrlDownload = new UrlTools();
		
		this.init();
	}
	
	/**
	 * tweetId starts as "0" and errorExtra as "", so getters never return null before a run.
	 */
	private void init(){
		// reset the parser before running it again
		this.stop = false;
		this.hasSucceeded = false;
		this.error = 0;
		this.errorExtra = "";
		this.track = "";
		this.targetUrls = new ArrayList<>();
		this.isGif = false;
		this.tweetId = "0";
	}

	/**
	 * Only the two debug hooks are forwarded to UrlTools. Progress and resolution selection stay
	 * in this class.
	 */
	public void setHooks(final Hooks hooks){
		this.hooks = hooks;
		// propagate them downwards too to the urlTools
		this.currentUrlDownload.setHooks(new UrlTools.Hooks() {
			@Override
			public void debugRemoteHook(String txt){
				hooks.debugRemoteHook(txt);
			}
			
			@Override
			public void debugHook(String txt){
				hooks.debugHook(txt);
			}
		});
	}
	
	public void setSuggestedTweetId(String tweetId) {
		this.suggestedTweetId = tweetId;
	}
	
	/**
	 * Callers see the stop as error 5 once the running download returns.
	 */
	public void stop(){
		this.stop = true;
		this.currentUrlDownload.stop();
	}
	
	public int getError(){
		return this.error;
	}
	
	public String getErrorExtra(){
		return this.errorExtra;
	}
	
	public String getTweetId(){
		return this.tweetId;
	}
	
	public String getTrack(){
		return this.track;
	}
	
	/**
	 * Always returns false so a caller can write "return finishWithError(n)". Codes used in this
	 * class: 1 no pattern matched, 3 IOException, 5 stopped, 6 playlist or vmap gave no URL, 7 no
	 * tweet id, 8 no API auth or config not found. The progress bar is set to 100 on every exit.
	 */
	public boolean finishWithError(int error){
		hooks.notifyProgressHook(100);
		this.error = error;
		hooks.debugRemoteHook("TwitterParser error="+this.error+" extra="+this.errorExtra);
		return false;
	}
	
	private boolean finishWithSuccess(){
		hooks.notifyProgressHook(100);
		hooks.debugRemoteHook("Good track " + this.track);
		this.hasSucceeded = true;
		return true;
	}
	
	/*
	 * Takes a URL and downloads it as a String.
	 * 
	 * @param url The url to be downloaded.
	 */
	private String downloadToString(String url) throws IOException {
		return 	this.currentUrlDownload.downloadUrlToString(url, 3);
	}
	
	/*
	 * Takes a URL and downloads it as a String. Adds headers and allows for POST or GET.
	 * 
	 * @param url The url to be downloaded.
	 * @param opt_headers (Optional) List&ltpair&ltString, String&gt headers to be added to the Java HTTP call. 
	 * @param method Use POST or GET.
	 */
	private String downloadToString(String url, List<Map.Entry<String, String>> opt_headers, String method) throws IOException{
		return this.currentUrlDownload.downloadUrlToString(url, 3, opt_headers, method);
	}
	
	public List<String> getTargetUrls(){
		return this.targetUrls;
	}
	
	public boolean isGif(){
		return this.isGif;
	}
	
	public boolean runBlocking(String mainUrl){
		this.init();// restart
		this.original_url = mainUrl;
		
		try{
			hooks.debugRemoteHook("TwitterParser runBlocking ("+this.original_url+")");
			
			// redirect if we are using a shortened url
			if(!this.original_url.contains("https://twitter.com/")){
				this.original_url = UrlTools.getFinalRedirectedUrl(this.original_url);
				hooks.debugRemoteHook("  redirect_url("+this.original_url+")");
				// stop is only polled after each download returns. The download itself is
				// interrupted through UrlTools.stop().
				if(this.stop) return finishWithError(5);
			}
			
			// sanitize the URL, remove all mobile or anything else off here
			this.original_url = this.original_url.replace("mobile.twitter.com", "twitter.com");
			
			// find the tweetId from the URL, we need it to match later on
			this.track = "FB0";
			
			// ".*" is greedy, so find() takes the last "status/<digits>". For example,
			// ".../u/status/123?s=20" gives tweetId "123".
			Pattern potentialPattern = Pattern.compile(".*status/([0-9]+)");
			Matcher potentialMatcher = potentialPattern.matcher(this.original_url);
			boolean potential = potentialMatcher.find();
			if (potential) {
				this.tweetId = potentialMatcher.group(1);
			}
			else if (this.suggestedTweetId != null) {
				this.tweetId = this.suggestedTweetId;
			}
			else {
				hooks.debugHook("potential: "+potential);
				hooks.debugHook("original_url: "+this.original_url);

				return this.finishWithError(7);// tweet id mismatch (probably not a video or wrong original_url)
			}

			// Download the raw, logged out Twitter page from the redirected url
			hooks.debugRemoteHook("  get_video_url_again_fallback1(https://twitter.com/i/videos/tweet/"+this.tweetId+")");
			
			String fallback1 = this.downloadToString(this.original_url);
			
			if(this.stop) return finishWithError(5);
			
			
			Pattern gif = Pattern.compile("PlayableMedia--gif");
			Matcher gifM = gif.matcher(fallback1);
			// isGif is only ever set to true during a run, never reset except by init. HTML, JSON
			// "contentType" and "animated_gif" each can set it.
			if(gifM.find()){
				this.isGif = true;
			}
			
			String jsonBody = "";
			// authGuestToken may throw IOException, which skips the bearer-only path and lands in
			// the outer catch.
			if(this.authGuestToken(fallback1) == true){
				// we have obtained a token
				this.track = "FB0_GT";
				
				hooks.notifyProgressHook(30);
				
				final String wantedUrl = "https://api.twitter.com/1.1/videos/tweet/config/"+this.tweetId+".json";
				hooks.debugRemoteHook("  get_json_config_API_1.1("+wantedUrl+")");
				
				try {
					jsonBody = this.downloadToString(wantedUrl, this.authHeaders, "GET");
				} catch(FileNotFoundException e){
					return finishWithError(8);
				}
			} else { // did not get logged out auth token, bearer only
				this.track = "FB0_BO";
				
				if(this.authBearerOnly(this.original_url) == true){
					
					hooks.notifyProgressHook(40);
					final String wantedUrl = "https://api.twitter.com/2/timeline/conversation/"+this.tweetId+".json?include_profile_interstitial_type=1&include_blocking=1&include_blocked_by=1&include_followed_by=1&include_want_retweets=1&include_mute_edge=1&include_can_dm=1&include_can_media_tag=1&skip_status=1&cards_platform=Web-12&include_cards=1&include_ext_alt_text=true&include_quote_count=true&include_reply_count=1&tweet_mode=extended&include_entities=true&include_user_entities=true&include_ext_media_color=true&include_ext_media_availability=true";
					hooks.debugRemoteHook("  get_json_config_API_1.1("+wantedUrl+")");
					
					try {
						jsonBody = this.downloadToString(wantedUrl, this.authHeaders, "GET");
					} catch(FileNotFoundException e){
						return finishWithError(8);
					}
					
				} else {
					return this.finishWithError(8);
				}
				
			}
			
			hooks.notifyProgressHook(60);
			
			// parse the JSON
			final TwitterManifest manifest = new TwitterManifest(jsonBody);
			
			// the JSON can also tell us if it is a gif
			
			Pattern gif2 = Pattern.compile("\"contentType\":\"gif\"");
			Matcher gifM2 = gif2.matcher(jsonBody);
			if(gifM2.find()){
				this.isGif = true;
				hooks.debugRemoteHook("  isGif(true)");
			}

			gif2 = Pattern.compile("\"type\":\"animated_gif\"");
			gifM2 = gif2.matcher(jsonBody);
			if(gifM2.find()){
				this.isGif = true;
				hooks.debugRemoteHook("  isGif(true)");
			}
			
			List<String> extendedVariants;
			// Method 1 is the default one
			this.track = "M1";
			
			// Method 1 uses the parsed manifest. All later fallbacks regex-scan the raw jsonBody
			// in a fixed order, and the first pattern found decides the result.
			if(manifest.countExtendedVariantsVideo(this.tweetId) > 0){
				extendedVariants = manifest.getExtendedVariantsVideo(this.tweetId);
				
				for(String variant:extendedVariants){
					hooks.debugRemoteHook("  found_variant("+variant+")");
				}
				
				// The hook is only called with a non-empty list. The default implementation would
				// throw on an empty one.
				final String chosen = this.hooks.selectResolutionHook(extendedVariants);
				
				// Progress is reported as 60 again here, not advanced.
				hooks.notifyProgressHook(60);
				
				this.targetUrls.add(chosen);
				
				return this.finishWithSuccess();
			}
			hooks.debugRemoteHook(manifest.getTweetObjectUnformatted(this.tweetId));
			
			// M1 did not work so lets try another way
			this.track = "FB21";
			
			Pattern urlPattern21 = Pattern.compile("urlXXX\":\"(http[^\"]*m3u8)");
			Matcher urlM21 = urlPattern21.matcher(jsonBody);
			
			if(urlM21.find()){
				
				String streaming = urlM21.group(1).replace("\\", "");
				
				String cutOff = streaming.replaceAll("\\.com/.*", ".com");
				
				hooks.debugRemoteHook("  get_video_url_again_Fback21("+streaming+")");
				
				hooks.notifyProgressHook(70);
				
				final String fallback21 = this.downloadToString(streaming);
				
				if(this.stop) return finishWithError(5); 
				
				hooks.debugRemoteHook(fallback21);
				
				final String[] fallback21Array = fallback21.split("\\r?\\n");
				/* the playlist entries are relative, so join them with the usual cutOff*/

				List<String> extendedVariants21 = new ArrayList<>();
				
				// Tag lines contain "#" and are skipped. Every other line of the master playlist
				// is treated as a variant path.
				for(String var:fallback21Array){
					if(!var.contains("#")){
						extendedVariants21.add(cutOff+var);
					}
				}
				
				if(extendedVariants21.size() > 0){
					
					String chosen = this.hooks.selectResolutionHook(extendedVariants21); // choose a variant to auto select	
	
					hooks.debugRemoteHook("  get_video_url_again_Fback21("+chosen+")");
					
					hooks.notifyProgressHook(80);
					
					String fallback21Chosen = this.downloadToString(chosen);
					
					if(this.stop) return finishWithError(5); 
					
					hooks.debugRemoteHook(fallback21Chosen);
					
					// remove the hash lines
					fallback21Chosen = fallback21Chosen.replaceAll("#.*?\n", "\n");
					
					final String[] m3u8Items = fallback21Chosen.split("\\r?\\n");
					
					for(String item:m3u8Items){
						// Only lines with a path are kept. Blank lines left by the strip above are
						// dropped.
						if(item.contains("/")){
							// In the m3u8 fallbacks targetUrls ends up holding every segment URL
							// in playlist order. The other paths add exactly one URL.
							this.targetUrls.add(cutOff+item);
						}
					}
				}
				
				// Also reached when the master playlist had no variants, since nothing was added.
				if(targetUrls.size() < 1)return this.finishWithError(6);
				
				return this.finishWithSuccess();
				
			}
			
			// Same as FB21 but with the playbackUrl pattern
			this.track = "FB7";
			
			Pattern urlPattern7 = Pattern.compile("playbackUrl\":\"(http[^\"]*m3u8)");
			Matcher urlM7 = urlPattern7.matcher(jsonBody);
			
			if(urlM7.find()){
				
				String streaming = urlM7.group(1).replace("\\", "");
				
				String cutOff = streaming.replaceAll("\\.com/.*", ".com");
				
				hooks.debugRemoteHook("  get_video_url_again_Fback7("+streaming+")");
				
				hooks.notifyProgressHook(70);
				
				final String fallback7 = this.downloadToString(streaming);
				
				if(this.stop) return finishWithError(5); 
				
				final String[] fallback7Array = fallback7.split("\\r?\\n");
				/* the playlist entries are relative, so join them with the usual cutOff*/

				List<String> extendedVariants7 = new ArrayList<>();
				
				for(String var:fallback7Array){
					if(!var.contains("#")){
						extendedVariants7.add(cutOff+var);
					}
				}
				
				if(extendedVariants7.size() > 0){
					
					String chosen = this.hooks.selectResolutionHook(extendedVariants7); // choose a variant to auto select	
	
					hooks.debugRemoteHook("  get_video_url_again_Fback7("+chosen+")");
					
					hooks.notifyProgressHook(80);
					
					String fallback7Chosen = this.downloadToString(chosen);
					
					if(this.stop) return finishWithError(5);
					
					// remove the hash lines
					fallback7Chosen = fallback7Chosen.replaceAll("#.*?\n", "\n");
					final String[] m3u8Items = fallback7Chosen.split("\\r?\\n");
					for(String item:m3u8Items){
						if(item.contains("/")){
							this.targetUrls.add(cutOff+item);
						}
					}

				}
				
				if(targetUrls.size() < 1)return this.finishWithError(6);
				
				return this.finishWithSuccess();
				
			}
			
			// a direct mp4 playbackUrl
			this.track = "FB8";
			
			Pattern mp4Pattern2 = Pattern.compile("playbackUrl\":\"(http[^\"]*mp4)");
			Matcher mp4M2 = mp4Pattern2.matcher(jsonBody);
			if(mp4M2.find()){
				this.targetUrls.add(mp4M2.group(1).replace("\\", ""));
				return this.finishWithSuccess();
			}
			
			this.track = "FB22";
			// This is the broader form of the FB8 pattern and must stay after it, or it would win
			// on the same body.
			Pattern mp4Pattern22 = Pattern.compile("url\":\"(http[^\"]*mp4)");
			Matcher mp4M22 = mp4Pattern22.matcher(jsonBody);
			if(mp4M22.find()){
				this.targetUrls.add(mp4M22.group(1).replace("\\", ""));
				return this.finishWithSuccess();
			}
			
			
			this.track = "FB9";
			
			final Pattern vmapP = Pattern.compile("vmapUrl\":\"(http[^\"]*vmap)");
			final Matcher vmap = vmapP.matcher(jsonBody);
			
			if(vmap.find()){
				// only the first one is used
				hooks.notifyProgressHook(80);
				hooks.debugRemoteHook("  get_video_url_again_Fback9("+vmap.group(1).replace("\\", "")+")");
				final String vmapF = this.downloadToString(vmap.group(1).replace("\\", ""));
				
				if(this.stop) return finishWithError(5);
				
				hooks.debugHook(vmapF);
				
				// the video url sits inside a CDATA section of the vmap
				final Pattern cdata = Pattern.compile("CDATA\\[[ ]+(http.*?)[ ]+\\]");
				final Matcher cmatcher = cdata.matcher(vmapF);
				
				if(cmatcher.find()){
					this.targetUrls.add(cmatcher.group(1));
					return this.finishWithSuccess();
				}
				
				return this.finishWithError(6);
			}
			
			this.track = "FB23";
			
			final Pattern vmapP3 = Pattern.compile("string_value\":\"(http[^\"]*.vmap)");
			final Matcher vmap3 = vmapP3.matcher(jsonBody);
			
			if(vmap3.find()){
				// only the first one is used
				hooks.notifyProgressHook(80);
				hooks.debugRemoteHook("  get_video_url_again_Fback23("+vmap3.group(1).replace("\\", "")+")");
				final String vmapF = this.downloadToString(vmap3.group(1).replace("\\", ""));
				
				if(this.stop) return finishWithError(5);
				
				hooks.debugHook(vmapF);
				
				// the video url sits inside a CDATA section of the vmap
				final Pattern cdata = Pattern.compile("CDATA\\[[ ]+(http.*?)[ ]+\\]");
				final Matcher cmatcher = cdata.matcher(vmapF);
				
				if(cmatcher.find()){
					this.targetUrls.add(cmatcher.group(1));
					return this.finishWithSuccess();
				}
				
				return this.finishWithError(6);
			}
			
			
			// a direct mp4 url inside html quoted json
			this.track = "FB1";
			// These FB1 to FB3 patterns match HTML-escaped JSON where quotes appear as &quot;, so
			// backslash escaping cannot be relied on.
			final Pattern expanded_url = Pattern.compile("_url&quot;:&quot;(http[^&]*?[.]mp4)");
			Matcher expanded_url_match = expanded_url.matcher(jsonBody);
			if(expanded_url_match.find()){
				this.targetUrls.add(expanded_url_match.group(1).replace("\\", ""));
				return this.finishWithSuccess();
			}
			
			
			this.track = "FB4";
			Pattern videoP2 = Pattern.compile("\"videoUrl\":\"(.*?)\"");
			Matcher videoM2 = videoP2.matcher(jsonBody);
			if(videoM2.find()){
				this.targetUrls.add(videoM2.group(1).replace("\\", ""));
				return this.finishWithSuccess();					
			}
			
			// Desperation time and if we are here, all hope is lost
			// We have no raw mp4 videos and no access to a video host, time for the final act
			// This last ditch effort tries the m3u8 from within json
			this.track = "FB5";
			
			
			// Generally this is html quoted so we can't use \ to escape down here
			
			Pattern urlPattern5 = Pattern.compile("video_url&quot;:&quot;(http.*?m3u8)");
			Matcher urlM5 = urlPattern5.matcher(jsonBody);
			
			if(urlM5.find()){

				String streaming = urlM5.group(1).replace("\\", "");
				
				String cutOff = streaming.replaceAll("\\.com/.*", ".com");
				
				hooks.debugRemoteHook("  get_video_url_again_Fback5("+streaming+")");
				
				hooks.notifyProgressHook(80);
				
				final String fallback5 = this.downloadToString(streaming);
				
				if(this.stop) return finishWithError(5);
				
				final String[] fallback5Array = fallback5.split("\\r?\\n");
				/* the playlist entries are relative, so join them with the usual cutOff*/

				List<String> extendedVariants5 = new ArrayList<>();
				
				for(String var:fallback5Array){
					if(!var.contains("#")){
						extendedVariants5.add(cutOff+var);
					}
				}
				
				if(extendedVariants5.size() > 0){
					
					String chosen = this.hooks.selectResolutionHook(extendedVariants5); // choose a variant to auto select	
	
					hooks.debugRemoteHook("  get_video_url_again_Fback5("+chosen+")");
					
					String fallback5d = this.downloadToString(chosen);
					
					if(this.stop) return finishWithError(5);
					
					// remove the hash lines
					fallback5d = fallback5d.replaceAll("#.*?\n", "\n");
					final String[] m3u8Items = fallback5d.split("\\r?\\n");
					for(String item:m3u8Items){
						if(item.contains("/")){
							this.targetUrls.add(cutOff+item);
						}
					}
	
				}
				
				if(targetUrls.size() < 1)return this.finishWithError(6);
				
				return this.finishWithSuccess();
				
			}
			
			this.track = "FB2";
			
			final Pattern vmapP2 = Pattern.compile("vmap_url&quot;:&quot;(http.*?[.]vmap)");
			final Matcher vmap2 = vmapP2.matcher(jsonBody);
			
			if(vmap2.find()){
				// only the first one is used
				hooks.notifyProgressHook(80);
				hooks.debugRemoteHook("  get_video_url_again_Fback2("+vmap2.group(1).replace("\\", "")+")");
				final String vmapF2 = this.downloadToString(vmap2.group(1).replace("\\", ""));
				
				if(this.stop) return finishWithError(5);
				
				// the video url sits inside a CDATA section of the vmap
				final Pattern cdata2 = Pattern.compile("CDATA\\[(http.*?)\\]");
				final Matcher cmatcher2 = cdata2.matcher(vmapF2);
				
				if(cmatcher2.find()){
					this.targetUrls.add(cmatcher2.group(1));
					return this.finishWithSuccess();
				}
				
				return this.finishWithError(6);
			}
			
			// This method happens when we have no video URLs but a single expanded Url
			this.track = "FB3";
			
			final Pattern expanded_url_2 = Pattern.compile("expanded_url&quot;:&quot;(http.*?)&");
			Matcher expanded_url_match2 = expanded_url_2.matcher(jsonBody);
			if(expanded_url_match2.find()){
				hooks.notifyProgressHook(80);
				hooks.debugRemoteHook("  get_video_url_again_Fback2("+expanded_url_match2.group(1).replace("\\", "")+")");
				String expandedPage = this.downloadToString(expanded_url_match2.group(1).replace("\\", ""));
				
				if(this.stop) return finishWithError(5);
				
				// The video url resides in a meta tag called twitter:player:stream
				final Pattern streamPattern = Pattern.compile("twitter:player:stream. content=.(http.*?[.]mp4)");
				final Matcher streamMatcher = streamPattern.matcher(expandedPage);
				
				if(streamMatcher.find()){
					this.targetUrls.add(streamMatcher.group(1));
					return this.finishWithSuccess();
				}
				
				return this.finishWithError(6);
			}
			
			
			// No known layout matched the body.
			return this.finishWithError(1);
			
		}catch(IOException e){
			// error and errorExtra are set before finishWithError so the remote debug line carries
			// the exception text. Any IOException not caught earlier, including those thrown by
			// authGuestToken, ends up here as error 3, or as error 5 once stopped.
			this.error = this.stop ? 5 : 3;
			this.errorExtra = e.toString();
			return this.finishWithError(this.error);
		}
	}

	/**
	 * On failure this returns a descriptive string instead of null, so callers must not treat the
	 * result as a URL without checking it. The call below also overwrites authHeaders.
	 */
	public String getRandomTweetUrl(){
		// returns a random tweet URL found through the Twitter search
		this.authBearerOnly("https://twitter.com/search?q=%23gif%20filter%3Amedia%20-filter%3Aimages&src=typd&lang=en");
		
		if(this.authHeaders == null){
			return "random url auth problem";
		}
		
		// A separate UrlTools is used, so stop() does not interrupt this search.
		final UrlTools tools = new UrlTools();
		List<String> searchUrls = new ArrayList<>();
		String gifSearch = "https://twitter.com/i/api/2/search/adaptive.json?include_mute_edge=1&include_can_media_tag=1&skip_status=1&cards_platform=Web-12&include_cards=1&tweet_mode=extended&include_entities=true&q=%23gif%20filter%3Amedia%20-filter%3Aimages&count=20&query_source=typd&pc=1&spelling_corrections=1&ext=mediaStats%2ChighlightedLabel";
		String jsonBody;
		
		// do a search for urls, try up to 4 times
		int searchCounter = 0;
		do{
			try{
				jsonBody = tools.downloadUrlToString(gifSearch, 3, this.authHeaders, "GET");
				hooks.debugHook(jsonBody);
				TwitterManifest manifest = new TwitterManifest(jsonBody);
				final List<String> tweets = manifest.getTweets(); // gets the tweet IDs
				for(String tweetId:tweets){
					final int countViable = manifest.countExtendedVariantsVideo(tweetId); // are they videos
					// Only tweets with at least one video variant contribute their expanded URL.
					if(countViable>0)searchUrls.add(manifest.getExtendedUrl(tweetId));
				}
			}catch(IOException e){
				// ignored, the search is retried
			}
			searchCounter = searchCounter + 1;
		}while(searchUrls.size() == 0 && searchCounter <=3);
	
		if(searchUrls.size() > 0){
			// nextInt(size) gives an index in [0, size), so any found URL can be returned.
			return searchUrls.get(new Random().nextInt(searchUrls.size()));
		}
		
		return "random url not found";
	}
	
	/**
	 * Every failure path sets authHeaders to null, so callers can test that field as well as the
	 * return value. The guest token is optional and only the bearer is required.
	 */
	public boolean authBearerOnly(String originalUrl){
		String authPage;
		try {
			authPage = this.currentUrlDownload.downloadUrlToString(originalUrl, 3);
		} catch (IOException ex) {
			
			// a bad thing happened and we could not authenticate
			hooks.debugRemoteHook("Failed AUTH2 - could not download url");
			authHeaders = null;
			return false;
		}
		
		// Guest token from a "gt=<digits>;" fragment of the page, e.g. "gt=123;" gives "123".
		Pattern regexXGuestToken = Pattern.compile("gt=([0-9]+);");

		Matcher guestToken = regexXGuestToken.matcher(authPage);
		String guestTokenString;
		if(guestToken.find()){
			guestTokenString = guestToken.group(1);
		} else {
			guestTokenString = null;
		}
		
		// we are now looking for main.js
		String mainPattern = "<script [^>]+ src=\"(https://abs.twimg.com/responsive-web/client-web/main.[^.]+.js)[^\"]*\"></script>";

		Pattern regexMainJs = Pattern.compile(mainPattern);
		Matcher mainJs = regexMainJs.matcher(authPage);

		if(mainJs.find()){
			hooks.debugRemoteHook("Good track AUTH2");
			String scriptDownload = mainJs.group(1);
			hooks.debugRemoteHook("  get_bearer_token_AUTH2("+scriptDownload+")");
			String scriptDownloadHtml;
			try {
				scriptDownloadHtml = this.downloadToString(scriptDownload);
			} catch (IOException ex) {
				// a bad thing happened and we could not authenticate
				hooks.debugRemoteHook("Failed AUTH2 - could not download url");
				authHeaders = null;
				return false;
			}
			// now we want the bearer-token
			Pattern regexBearerToken = Pattern.compile("\"(AAAAAAA[^\"]+)\"");
			Matcher bearerTokenM = regexBearerToken.matcher(scriptDownloadHtml);
			if(bearerTokenM.find() == false){
				hooks.debugRemoteHook("Failed AUTH2 - did not find bearer token");
				authHeaders = null;
				return false;
			}
			
			List<Map.Entry<String, String>> headers = new ArrayList<>();
			hooks.notifyProgressHook(40);
			headers.add(new AbstractMap.SimpleEntry<>("authorization", "Bearer "+bearerTokenM.group(1)));
			
			if(guestTokenString != null){
				headers.add(new AbstractMap.SimpleEntry<>("x-guest-token", guestTokenString));
			}
			
			authHeaders = headers; 
			
			return true;
		}
		
		hooks.debugRemoteHook("Failed AUTH2 - did not find main.js");
		authHeaders = null;
		return false;
	}
	
	
	/**
	 * Unlike authBearerOnly, download failures here propagate to the caller. authHeaders is
	 * cleared only when the player script is absent. If the script is found but a token is not,
	 * the previous authHeaders stay as they were.
	 */
	private boolean authGuestToken(String source_html) throws IOException{
		// preliminary auth step
		// looks for special guest token on Twitters response
		// Obtains authorization and guest tokens

		String cardLookAtPattern = "<script src=\"(https://abs.twimg.com/web-video-player/TwitterVideoPlayerIframe.[^.]+.js)[^\"]*\"></script>";
		Pattern regexLookAt = Pattern.compile(cardLookAtPattern);
		Matcher lookAt = regexLookAt.matcher(source_html);	
		
		if(lookAt.find()){
			hooks.debugRemoteHook("Good track AUTH1");
			String scriptDownload = lookAt.group(1);
			hooks.debugRemoteHook("  get_bearer_token_AUTH1("+scriptDownload+")");
			final String scriptDownloadHtml = this.downloadToString(scriptDownload);

			Pattern regexBearerToken = Pattern.compile("authorization:\"(Bearer [^\"]+)\"");
			Matcher bearerTokenM = regexBearerToken.matcher(scriptDownloadHtml);
			if(bearerTokenM.find()){
				hooks.debugRemoteHook("  get_guest_token_AUTH1(https://api.twitter.com/1.1/guest/activate.json)");
				
				List<Map.Entry<String, String>> headers = new ArrayList<>();
				
				// The same list is reused: it carries only the bearer during the activate POST,
				// then gains x-guest-token for the later API calls.
				headers.add(new AbstractMap.SimpleEntry<>("authorization", bearerTokenM.group(1)));
				
				final String scriptDownloadToken = this.downloadToString("https://api.twitter.com/1.1/guest/activate.json", headers, "POST");
				
				Pattern guestPattern = Pattern.compile("guest_token\":\"([^\"]+)\"");
				Matcher guestTokenM = guestPattern.matcher(scriptDownloadToken);
				if(guestTokenM.find()){
					// we got all the items
					headers.add(new AbstractMap.SimpleEntry<>("x-guest-token", guestTokenM.group(1)));
					
					this.authHeaders = headers;
					return true;
				}	
			}
			// the previous headers are left untouched here
			return false;
		}
		
		this.authHeaders = null;
		return false;
	}

}
