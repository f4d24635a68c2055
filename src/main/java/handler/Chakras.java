/*
 * Maps a chakra number (1 to 7) and a track choice (1 for the guided meditation, 2 for the
 * frequency track) to a remote download URL, a playback length in milliseconds and a local file
 * name (the slug). It also records whether that file already exists in the app's external files
 * directory. The constructor fills the URL, length and slug first, then sets the downloaded flag
 * from that slug. Later setter calls change single fields only: setting a new chakra or track does
 * not recompute the URL, slug, length or flag.
 */
package handler;

import android.content.Context;

import java.io.File;

public class Chakras {

	private int currentTrack;
	private int currentChakra;
	private boolean downloaded;
	private String filename;
	private int audioLength;
	private String audioSlug;

	
	private Context context;
	
	public Chakras(int currentTrack, int currentChakra, Context context) {
		this.currentTrack = currentTrack;
		this.currentChakra = currentChakra;
		
		this.context = context;
		
		setFilename(currentTrack, currentChakra);
		// This must run after setFilename, because the slug is only assigned there. For a chakra
		// outside 1 to 7 or a track other than 1 or 2, no slug is ever assigned.
		checkExists(this.audioSlug);
		
	}
	public void checkExists(String audioSlug) {
		// The same directory plus slug is the path the download task in MainActivity writes to and
		// MediaHandler plays from, so all three agree on where a track lives.
		File file = new File(this.context.getExternalFilesDir(null), audioSlug);
		if(file.exists()) {
			downloaded = true;
		} else {
			downloaded = false;
		}
	}
	
	public void setFilename(int currentTrack,int currentChakra) {
		// The URL starts empty. An unmatched chakra or track leaves the stored URL as "", while
		// audioLength and audioSlug keep whatever they held before.
		String filename = "";
		String media = System.getProperty("media.url", "https://media.example");
		switch(currentChakra) {
			case 1:
				if(currentTrack == 1) {
						filename = media + "/app/RootChakraMeditation.mp3";
						// Lengths are in milliseconds. For example, 587000 ms is 9 min 47 s, and
						// every frequency track uses 600000 ms, which is exactly 10 minutes.
						audioLength = 587000;
						audioSlug = "rootchakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/396hzrootchakra10min.mp3";
						audioLength = 600000;
						audioSlug = "396hzrootchakra10min.mp3";
				}
				break;
			case 2:
				if(currentTrack == 1) {
						filename = media + "/app/SacralChakraMeditation.mp3";
						audioLength = 594000;
						audioSlug = "sacralchakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/sacralchakra.mp3";
						audioLength = 600000;
						audioSlug = "sacralchakra.mp3";
				}
				break;
			case 3:
				if(currentTrack == 1) {
						filename = media + "/app/SolarPlexusChakraMeditation.mp3";
						audioLength = 592000;
						audioSlug = "solarplexuschakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/solarplexus.mp3";
						audioLength = 600000;
						audioSlug = "solarplexus.mp3";
					
				}
				break;
			case 4:
				if(currentTrack == 1) {
						filename = media + "/app/HeartChakraMeditations.mp3";
						audioLength = 601000;
						audioSlug = "heartchakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/HeartChakra.mp3";
						audioLength = 600000;
						audioSlug = "HeartChakra.mp3";
				}
				break;
			case 5:
				if(currentTrack == 1) {
						filename = media + "/app/ThroatChakraMeditation.mp3";
						audioLength = 597000;
						audioSlug = "throatchakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/throatchakra10.mp3";
						audioLength = 600000;
						audioSlug = "throatchakra10.mp3";
				}
				break;
			case 6:
				if(currentTrack == 1) {
						filename = media + "/app/ThirdEyeChakraMeditation.mp3";
						audioLength = 594000;
						audioSlug = "thirdeyechakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/ThirdEye.mp3";
						audioLength = 600000;
						audioSlug = "ThirdEye.mp3";
				}
				break;
			case 7:
				if(currentTrack == 1) {
						filename = media + "/app/CrownChakraMeditations.mp3";
						// 1202000 ms is about 20 minutes, roughly double every other guided track.
						audioLength = 1202000;
						audioSlug = "chrownchakrameditation.mp3";
				} else if(currentTrack == 2) {
						filename = media + "/app/frequencies/crownchakra.mp3";
						audioLength = 600000;
						audioSlug = "crownchakra.mp3";
				}
				break;
				
		}
		this.filename = filename;
	}
	
	public int getAudioLength() {
		return audioLength;
	}
	public void setAudioLength(int audioLength) {
		this.audioLength = audioLength;
	}
	public String getAudioSlug() {
		return audioSlug;
	}
	public void setAudioSlug(String audioSlug) {
		this.audioSlug = audioSlug;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public int getCurrentTrack() {
		return currentTrack;
	}
	public void setCurrentTrack(int currentTrack) {
		this.currentTrack = currentTrack;
	}
	public int getCurrentChakra() {
		return currentChakra;
	}
	public void setCurrentChakra(int currentChakra) {
		this.currentChakra = currentChakra;
	}
	

}
