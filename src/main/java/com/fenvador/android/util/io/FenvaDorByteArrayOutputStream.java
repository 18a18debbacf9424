/*
 * Collects written bytes in a growable array that callers can read back directly or as an input
 * stream. Each write first grows the buffer through verifyBufferSize and then appends at size.
 * reset only rewinds size, so the same array is reused.
 */
package com.fenvador.android.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FenvaDorByteArrayOutputStream extends OutputStream{
	protected byte buf[] = null;
	protected int size = 0;
	
	public FenvaDorByteArrayOutputStream(int initSize) {
		buf = new byte[initSize];
	}
	
	public FenvaDorByteArrayOutputStream() {
		this(5*1024);
	}
	
	/**
	 * The new capacity is the larger of the needed count and twice the old length. For example,
	 * length 5120 and newCount 5200 gives 10240, so repeated small writes rarely reallocate.
	 */
	private void verifyBufferSize(int newCount) {
		if (newCount > buf.length) {
			byte newbuf[] = new byte[Math.max(newCount, 2 * buf.length)];
			System.arraycopy(buf, 0, newbuf, 0, buf.length);
			buf = newbuf;
		}
	}
	
	public int getSize() {
		return size;
	}
		
	/**
	 * The whole backing array is returned, and its length is the capacity; only the first
	 * getSize() bytes hold written data.
	 */
	public byte[] getByteArray() {
		return buf;
	}
	
	public final void write(byte b[]) {
		verifyBufferSize(size + b.length);
		System.arraycopy(b, 0, buf, size, b.length);
		size += b.length;
	}
	
	public final void write(byte b[], int off, int len) {
		verifyBufferSize(size + len);
		System.arraycopy(b, off, buf, size, len);
		size += len;
	}
	
	public final void write(int b) {
		verifyBufferSize(size + 1);
		buf[size++] = (byte)b;
	}
	
	public void reset() {
		size = 0;
	}
	
	public InputStream getInputStream() {
		return new ByteArrayInputStream(buf, 0, size);
	}
}
