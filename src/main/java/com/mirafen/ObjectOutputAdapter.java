/*
 * Presents a java.io.ObjectOutput as an OutputStream by forwarding single-byte and array writes to
 * it; flush and close keep OutputStream's inherited defaults.
 */
package com.mirafen;

public class ObjectOutputAdapter extends java.io.OutputStream {

	java.io.ObjectOutput output;

	public ObjectOutputAdapter(java.io.ObjectOutput output) {
		this.output = output;
	}

	public final void write(int b) throws java.io.IOException {
		output.write(b);
	}

	public final void write(byte[] b, int off, int len)
			throws java.io.IOException {
		output.write(b, off, len);
	}

}
