package com.calrivik.loggerlink;

import com.calrivik.pakbus.LowLevelFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The communications log of a connection: the PakBus traffic and the app's comments, appended to
 * a file that is started again from empty when it would grow past its size limit.
 */
public class LoggerLinkLowLevelFile extends LowLevelFile {

	public LoggerLinkLowLevelFile(File file, int maxBytes) throws FileNotFoundException {
		super(new LimitedFileStream(file, maxBytes));
	}

	private static class LimitedFileStream extends OutputStream {
		private final File file;
		private final long maxBytes;
		private FileOutputStream out;
		private long size;

		LimitedFileStream(File file, long maxBytes) throws FileNotFoundException {
			this.file = file;
			this.maxBytes = maxBytes;
			size = file.length();
			out = new FileOutputStream(file, true);
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] data, int offset, int len) throws IOException {
			if (size + len > maxBytes) {
				out.close();
				out = new FileOutputStream(file, false);
				size = 0;
			}
			out.write(data, offset, len);
			size += len;
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}
}
