package app.sdk.wificam.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.model.FrameData;
import app.model.MediaInfo;
import app.model.MediaType;

/**
 * Stand-in for the camera SDK's file API, which can't be had here: the photos and videos in the
 * simulated camera's card folder. A file's create time is its modification time as yyyyMMddHHmmss.
 * The text entry named by the camera model is the camera's config text.
 */
public class FileApi {
	private volatile boolean cancelled;

	public boolean cancelFileDownload() {
		cancelled = true;
		return true;
	}

	public boolean deleteFile(MediaInfo file) {
		return SimulatedCamera.file(file).delete();
	}

	/** Copies the file in 64 KB pieces at about 8 MB/s, as a Wi-Fi link would; a cancel deletes what was written. */
	public boolean downloadFile(MediaInfo file, String localPath) throws IOException, InterruptedException {
		cancelled = false;
		try (InputStream in = file.getFileType() == MediaType.ICH_TYPE_TEXT ? new ByteArrayInputStream(config(file.getFilePath()))
				: new FileInputStream(SimulatedCamera.file(file)); OutputStream out = new FileOutputStream(localPath)) {
			byte[] piece = new byte[65536];
			int n;
			while (!cancelled && (n = in.read(piece)) > 0) {
				out.write(piece, 0, n);
				Thread.sleep(8);
			}
		}
		if (cancelled) new File(localPath).delete();
		return !cancelled;
	}

	private static byte[] config(String model) throws IOException {
		if (!model.equals(SimulatedCamera.MODEL)) throw new IOException("no text entry " + model);
		return ("model=" + model + "\nname=" + SimulatedCamera.NAME + "\nfirmware=" + SimulatedCamera.FIRMWARE + "\n").getBytes();
	}

	/** The card's photos and videos of the type (ICH_TYPE_ALL: both), by name. */
	public List<MediaInfo> getFileList(MediaType type) {
		List<MediaInfo> list = new ArrayList<>();
		File[] files = SimulatedCamera.card().listFiles();
		Arrays.sort(files);
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
		for (File file : files) {
			MediaType fileType = SimulatedCamera.typeOf(file.getName());
			if (fileType == MediaType.ICH_TYPE_UNKNOWN || (type != MediaType.ICH_TYPE_ALL && type != fileType)) continue;
			list.add(new MediaInfo(list.size() + 1, fileType, "/" + file.getName(), time.format(new Date(file.lastModified())), file.length()));
		}
		return list;
	}

	public FrameData getQuickview(MediaInfo file) throws IOException {
		return getThumbnail(file);
	}

	/** A JPEG of the file: a photo's own bytes, a plain 2:1 frame for a video. */
	public FrameData getThumbnail(MediaInfo file) throws IOException {
		byte[] jpeg = file.getFileType() == MediaType.ICH_TYPE_IMAGE ? Files.readAllBytes(SimulatedCamera.file(file).toPath())
				: SimulatedCamera.jpeg(640, 320, SimulatedCamera.VIDEO_COLOUR);
		FrameData data = new FrameData();
		data.setBytes(jpeg);
		data.setCount(jpeg.length);
		return data;
	}
}
