/*
 * Gzips a byte array and gunzips it back, both in memory. Any stream failure is logged and returns
 * null instead of throwing, so callers test for null rather than catch.
 */
package net.ixletro.android.tasker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs data bytes for an intent extra or saved state (gzip) and unpacks them again; null when
 * the bytes are not packed data.
 */
public class ByteCodec
{
	public static byte[] encode(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
			zip.write(data);
		}
		catch (IOException e) {
			Logger.error("ByteCodec", "encode: " + e);
			return null;
		}
		// The array is read only after the try has closed the gzip stream, because closing writes
		// the last block and the trailer.
		return out.toByteArray();
	}

	public static byte[] decode(byte[] packed)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Input without a gzip header, or input cut short, throws here or in read and ends as
		// null.
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
			byte[] buf = new byte[4096];
			for (int n = in.read(buf); n != -1; n = in.read(buf))
				out.write(buf, 0, n);
		}
		catch (IOException e) {
			Logger.error("ByteCodec", "decode: " + e);
			return null;
		}
		return out.toByteArray();
	}
}
