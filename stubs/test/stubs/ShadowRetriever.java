/*
 * Stand-in for the device's media metadata service behind MediaMetadataRetriever, which Robolectric lacks:
 * reads the video file itself with JCodec.
 */
package stubs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever {
	private File m_file;
	private FileChannelWrapper m_channel;
	private DemuxerTrackMeta m_meta;

	@Implementation
	protected void setDataSource(Context context, Uri uri) {
		// Context ignored: the URI path is read as a file, unlike Android, which opens content
		// URIs via the context's resolver.
		setDataSource(uri.getPath());
	}

	@Implementation
	protected void setDataSource(String path) {
		try {
			m_file = new File(path);
			m_channel = NIOUtils.readableChannel(m_file);
			DemuxerTrack track = MP4Demuxer.createMP4Demuxer(m_channel).getVideoTrack();
			m_meta = track == null ? null : track.getMeta();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	protected String extractMetadata(int key) {
		if (m_meta == null)
			return null;
		switch (key) {
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
			return String.valueOf(m_meta.getVideoCodecMeta().getSize().getWidth());
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
			return String.valueOf(m_meta.getVideoCodecMeta().getSize().getHeight());
		case MediaMetadataRetriever.METADATA_KEY_DURATION:
			return String.valueOf(Math.round(m_meta.getTotalDuration() * 1000));
		case MediaMetadataRetriever.METADATA_KEY_BITRATE:
			return String.valueOf(Math.round(m_file.length() * 8 / m_meta.getTotalDuration()));
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
			return m_meta.getOrientation().name().substring(2);
		// Other keys give null here, unlike Android, which answers more, such as
		// METADATA_KEY_HAS_VIDEO.
		default:
			return null;
		}
	}

	@Implementation
	protected void release() {
		NIOUtils.closeQuietly(m_channel);
	}
}
