/*
 * Stand-in for the transcoding library of com.netease.cc, which can't be had here: only the members that
 * PluginMedia calls, written on JCodec (H.264 in MP4) and android.graphics.
 */
package com.netease.cc.transcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.PriorityQueue;

public class Transcode {
	private static final int TIMESCALE = 90000;
	private static final int REORDER_FRAMES = 16;

	public interface TranscodeCallBack {
		void onSuccess();

		void onFailure();
	}

	public int transcodeFile(String input, String output, int start_ms, int finish_ms, int width, int height,
			boolean keep_aspect, int bitrate_kbps, int rotate_degrees, TranscodeCallBack callback) {
		BitrateControl rate = new BitrateControl();
		H264Encoder encoder = bitrate_kbps > 0 ? new H264Encoder(rate) : H264Encoder.createH264Encoder();
		PriorityQueue<PictureWithMetadata> queue = new PriorityQueue<PictureWithMetadata>(
				Comparator.comparingDouble(PictureWithMetadata::getTimestamp));
		try (FileChannelWrapper in = NIOUtils.readableChannel(new File(input));
				FileChannelWrapper out = NIOUtils.writableChannel(new File(output))) {
			FrameGrab grab = FrameGrab.createFrameGrab(in);
			MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
			MuxerTrack track = null;
			int frames = 0;
			PictureWithMetadata frame;
			while ((frame = grab.getNativeFrameWithMetadata()) != null || !queue.isEmpty()) {
				if (frame != null) {
					double ms = frame.getTimestamp() * 1000;
					if (ms >= start_ms && ms < finish_ms)
						queue.add(new PictureWithMetadata(frame.getPicture().cloneCropped(), frame.getTimestamp(),
								frame.getDuration(), frame.getOrientation()));
					if (queue.size() <= REORDER_FRAMES)
						continue;
				}
				frame = queue.poll();
				Bitmap source = toBitmap(frame.getPicture());
				int w = width, h = height;
				if (keep_aspect) {
					float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
					w = Math.round(source.getWidth() * scale);
					h = Math.round(source.getHeight() * scale);
				}
				Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(2, w & ~1), Math.max(2, h & ~1), true);
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate_degrees);
				Picture picture = fromBitmap(Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true));
				if (track == null)
					track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(picture.getSize(), ColorSpace.YUV420J));
				rate.m_frame_bits = (int) (bitrate_kbps * 1000 * frame.getDuration());
				VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
						ByteBuffer.allocate(picture.getWidth() * picture.getHeight() * 2 + 65536));
				track.addFrame(Packet.createPacket(encoded.getData(),
						Math.round((frame.getTimestamp() - start_ms / 1000.0) * TIMESCALE), TIMESCALE,
						Math.round(frame.getDuration() * TIMESCALE), frames++,
						encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			}
			if (track == null)
				throw new IllegalArgumentException("No frames in " + input);
			muxer.finish();
		} catch (Exception e) {
			e.printStackTrace();
			callback.onFailure();
			return -1;
		}
		callback.onSuccess();
		return 0;
	}

	public Bitmap createVideoSnapShot(String video, String image) {
		try (FileChannelWrapper in = NIOUtils.readableChannel(new File(video));
				FileOutputStream out = new FileOutputStream(image)) {
			Bitmap bitmap = toBitmap(FrameGrab.createFrameGrab(in).getNativeFrame().cloneCropped());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap toBitmap(Picture picture) {
		int w = picture.getWidth(), h = picture.getHeight();
		Picture rgb = Picture.create(w, h, ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	private static Picture fromBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Picture rgb = Picture.create(w, h, ColorSpace.RGB);
		byte[] data = rgb.getPlaneData(0);
		for (int i = 0; i < pixels.length; i++) {
			data[3 * i] = (byte) ((pixels[i] >> 16 & 0xff) - 128);
			data[3 * i + 1] = (byte) ((pixels[i] >> 8 & 0xff) - 128);
			data[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
		}
		Picture yuv = Picture.create(w, h, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		return yuv;
	}

	// Moves the slice QP per frame so that the frames' sizes follow the bitrate.
	private static class BitrateControl implements RateControl {
		int m_frame_bits;
		private int m_qp = 26;
		private int m_bits = 0;

		@Override
		public int startPicture(Size size, int max_size, SliceType type) {
			// About six QP steps halve the size of a frame.
			if (m_bits > 0)
				m_qp = Math.max(10, Math.min(51, m_qp + (int) Math.round(6 * Math.log((double) m_bits / m_frame_bits) / Math.log(2))));
			m_bits = 0;
			return m_qp;
		}

		@Override
		public int initialQpDelta() {
			return 0;
		}

		@Override
		public int accept(int bits) {
			m_bits += bits;
			return 0;
		}
	}
}
