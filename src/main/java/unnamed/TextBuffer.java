/*
 * Stores text as bytes in a chosen encoding: encoding 0 uses two big-endian bytes per character,
 * and any other encoding uses one byte, with characters above 127 mapped through ResourceUtil's
 * encodeChar and decodeChar. The low seven bits of flags hold the encoding, and bit 128 marks a
 * writable buffer. Only the capacity constructor sets that bit, so only such buffers take appends,
 * setChar and setLength. plus and substitute build new arrays, part returns a view over the same
 * data, and copyChars does every byte-level copy and conversion for them.
 */
package unnamed;

public final class TextBuffer {
	byte []data;
	/**
	 * offset is the byte index where character 0 starts. length counts characters, not bytes.
	 */
	int offset;
	short length;
	byte flags;
	/**
	 * Scratch space for appendInt, allocated on first use and then reused.
	 */
	private byte[] digitBuffer;
	
	/**
	 * Leaves data null and flags 0; substitute, plus and part fill the fields themselves.
	 */
	public TextBuffer() {}

	/**
	 * Copies count chars into buffer, starting at byte index targetOffset, and returns the number of
	 * bytes written in the target layout. For example, 5 chars into encoding 0 take 10 bytes. A
	 * raw copy is used when the layouts match, or when one-byte encoding 1 goes into another
	 * one-byte encoding.
	 */
	private static int copyChars(byte[] source, int sourceOffset, byte[] buffer, int targetOffset, short count, int sourceEncoding, int targetEncoding) {
		int byteCount;
		if(targetEncoding == 0) {
			byteCount = count << 1;
		} else {
			byteCount = count;
		}

		if(sourceEncoding == targetEncoding || sourceEncoding == 1 && targetEncoding != 0) {
			System.arraycopy(source, sourceOffset, buffer, targetOffset, byteCount);
		} else {
			// each source byte is written as a two-byte character
			int index = sourceOffset;

			for(int end = sourceOffset + count; index < end; ++index) {
				// Masking makes the byte unsigned, so a stored -56 is read as 200 and then
				// decoded.
				short ch = (short)(source[index] & 255);
				if(ch > 127) {
					ch = ResourceUtil.decodeChar(ch);
				}

				buffer[targetOffset++] = (byte)(ch >> 8);
				buffer[targetOffset++] = (byte)ch;
			}
		}

		return byteCount;
	}
	
	/**
	 * Produces encoding 1 and is not writable; each char keeps only its low 8 bits.
	 */
	public TextBuffer(String text) {
		this.flags = 1;
		this.offset = 0;
		this.length = (short)text.length();
		this.data = new byte[this.length];

		for(int index = 0; index < this.length; ++index) {
			this.data[index] = (byte)text.charAt(index);
		}

	}
	
	/**
	 * Writable, with room for capacity characters. Appends never grow data, so capacity must cover
	 * the final length.
	 */
	public TextBuffer(int capacity, int encoding) {
		this.flags = (byte)(128 | encoding);
		this.data = new byte[encoding == 0 ? capacity << 1 : capacity];
		this.offset = 0;
		this.length = 0;
	}

	public final boolean isWritable() {
		return (this.flags & 128) != 0;
	}

	public final TextBuffer appendText(TextBuffer other) {
		if(!this.isWritable()) {
			return this;
		} else {
			byte encoding = (byte)(this.flags & 127);
			byte otherEncoding;
			// Takes other's text only when the encodings match, when other is encoding 1, or when
			// this is encoding 0. Otherwise it returns this unchanged.
			if((otherEncoding = (byte)(other.flags & 127)) != encoding && otherEncoding != 1 && encoding != 0) {
				return this;
			} else {
				// Appends go after the used bytes, which are twice the length in encoding 0.
				int used = encoding == 0?this.length << 1:this.length;
				copyChars(other.data, other.offset, this.data, this.offset+used, other.length, otherEncoding,
						encoding);
				this.length += other.length;
				return this;
			}
		}
	}

	
	public final TextBuffer appendString(String text) {
		if(!this.isWritable()) {
			return this;
		} else {
			// length is raised first; setChar writes by index and does not consult it.
			short start = this.length;
			this.length += text.length();

			for(int index = 0; index < text.length(); ++index) {
				this.setChar(start + index, text.charAt(index));
			}

			return this;
		}
	}

	
	public final TextBuffer appendInt(int value) {
		if(!this.isWritable()) {
			return this;
		} else {
			if(this.digitBuffer == null) {
				this.digitBuffer = new byte[11];
			}

			// digits are filled right-aligned; start ends on the first non-zero digit
			int start = 10;
			// Held as a long so that negating Integer.MIN_VALUE cannot overflow. All 11 bytes are
			// filled, leading zeros included.
			long remaining = value;
			if(value < 0) {
				remaining = -remaining;
			}

			for(int index = 10; index >= 0; --index) {
				// OR with 48 gives the ASCII digit, because 0..9 fit in the low four bits.
				this.digitBuffer[index] = (byte)(48L | remaining % 10L);
				remaining /= 10L;
				if(this.digitBuffer[index] != 48) {
					start = index;
				}
			}

			// For example, -42 fills 00000000042, start ends at 9, the sign goes at 8, and count
			// is 3. A value of 0 keeps start at 10 and gives "0".
			if(value < 0) {
				--start;
				this.digitBuffer[start] = 45;
			}

			short count = (short)(11 - start);
			byte encoding = (byte)(this.flags & 127);
			int used = encoding == 0?this.length << 1:this.length;
			// The digits are single bytes, so they are copied as encoding 1 and widened when this
			// buffer is encoding 0.
			copyChars(this.digitBuffer, start, this.data, this.offset+used, count, 1, encoding);
			this.length += count;
			return this;
		}
	}

	
	public final void setChar(int index, char ch) {
		if(this.isWritable()) {
			byte encoding = (byte)(this.flags & 127);
			short code;
			// Only one-byte encodings map characters above 127; encoding 0 stores the whole char
			// as a high byte and then a low byte.
			if((code = (short)ch) > 127 && encoding != 0) {
				code = ResourceUtil.encodeChar(code);
			}

			int position = this.offset + (encoding == 0?index << 1:index);
			if (encoding == 0) {
				this.data[position++] = (byte)(code >> 8);
			}

			this.data[position] = (byte)code;
		}
	}

	
	public final char charAt(int index) {
		short code;
		return (code = this.rawAt(index)) > 127 && (this.flags & 127) != 0?(char)ResourceUtil.decodeChar(code):(char)code;
	}

	
	/**
	 * Returns the stored code without decoding, read big-endian in encoding 0.
	 */
	final short rawAt(int index) {
		return (this.flags & 127) == 0?(short)((this.data[this.offset + (index << 1)] & 255) << 8 | this
				.data[this.offset + (index << 1) + 1] & 255):(short)(this.data[this.offset + index] & 255);
	}

	
	/**
	 * The result is not writable. It keeps this encoding unless an argument uses a different
	 * encoding other than 1, which forces encoding 0.
	 */
	public final TextBuffer substitute(TextBuffer[] args) {
		byte encoding = (byte)(this.flags & 127);
		TextBuffer result;
		(result = new TextBuffer()).flags = encoding;
		result.offset = 0;
		// The first size estimate assumes each argument replaces a two-character escape. The array
		// grows when a copy would overflow and is trimmed at the end.
		int extra = 0;

		for(int index = 0; index < args.length; ++index) {
			if(args[index] != null) {
				extra += args[index].length - 2;
				byte argEncoding;
				if((argEncoding = (byte)(args[index].flags & 127)) != result.flags && argEncoding != 1) {
					result.flags = 0;
				}
			}
		}

		int targetShift = result.flags == 0?1:0;
		if(extra < 0) {
			extra = 0;
		}

		result.data = new byte[(extra + this.length) << targetShift];
		int written = 0;
		int segmentStart = 0;
		int sourceShift = encoding == 0?1:0;

		for(int index = 0; index < this.length; ++index) {
			int position = this.offset + (index << sourceShift);
			short ch;
			if(encoding == 0) {
				ch = (short)((this.data[position] & 255) << 8 | this.data[position + 1] & 255);
			} else {
				ch = (short)(this.data[position] & 255);
			}

			// a backslash starts an escape: a second backslash, or '0'..'Z' naming an argument
			if(ch == 92) {
				short segmentLength = (short)(index - segmentStart);
				if(written + (segmentLength << targetShift) > result.data.length) {
					byte[] grown = new byte[written + (segmentLength << targetShift)];
					System.arraycopy(result.data, 0, grown, 0, written);
					result.data = grown;
				}

				written += copyChars(this.data, this.offset + (segmentStart << sourceShift), result.data, written,
						segmentLength, encoding, result.flags);
				// segmentStart now points at the backslash, so an unrecognised escape keeps both
				// the backslash and the following character.
				segmentStart = index++;
				if(index < this.length) {
					int nextPosition = position + (1 << sourceShift);
					short next;
					if(encoding == 0) {
						next = (short)((this.data[nextPosition] & 255) << 8 | this.data[nextPosition + 1] & 255);
					} else {
						next = (short)(this.data[nextPosition] & 255);
					}

					// For a double backslash, copying restarts at the second one, so a single
					// backslash is kept. The loop's own increment then skips it, so it cannot
					// start another escape.
					if(next == 92) {
						segmentStart = index;
					} else if(next >= 48 && next <= 90) {
						// '0' maps to args[0], so "\2" inserts args[2]; copying resumes after that
						// character.
						int argIndex = next - 48;
						if(written + (args[argIndex].length << targetShift) > result.data.length) {
							byte[] grown = new byte[written + (args[argIndex].length << targetShift)];
							System.arraycopy(result.data, 0, grown, 0, written);
							result.data = grown;
						}

						written += copyChars(args[argIndex].data, args[argIndex].offset, result.data, written,
								args[argIndex].length, (byte)(args[argIndex].flags & 127), result.flags);
						segmentStart = index + 1;
					}
				}
			}
		}

		// Copies whatever follows the last escape.
		short tailLength = (short)(this.length - segmentStart);
		if(written + (tailLength << targetShift) > result.data.length) {
			byte[] grown = new byte[written + (tailLength << targetShift)];
			System.arraycopy(result.data, 0, grown, 0, written);
			result.data = grown;
		}

		int total;
		if((total = written + copyChars(this.data, this.offset + (segmentStart << sourceShift), result.data, written,
				tailLength, encoding, result.flags)) < result.data.length) {
			byte[] trimmed = new byte[total];
			System.arraycopy(result.data, 0, trimmed, 0, total);
			result.data = trimmed;
		}

		// total is in bytes; shifting by targetShift turns it back into a character count.
		result.length = (short)(total >> targetShift);
		return result;
	}

	
	/**
	 * The result is not writable. It is encoding 0 when the encodings differ and other is not
	 * encoding 1; otherwise it takes this encoding.
	 */
	public final TextBuffer plus(TextBuffer other) {
		byte encoding = (byte)(this.flags & 127);
		byte otherEncoding = (byte)(other.flags & 127);
		TextBuffer result;
		(result = new TextBuffer()).length = (short)(this.length + other.length);
		result.offset = 0;
		if(encoding != otherEncoding && otherEncoding != 1) {
			result.flags = 0;
		} else {
			result.flags = encoding;
		}

		result.data = new byte[result.flags == 0?result.length << 1:result.length];
		int written = copyChars(this.data, this.offset, result.data, 0, this.length, encoding, result.flags);
		copyChars(other.data, other.offset, result.data, written, other.length, otherEncoding, result.flags);
		return result;
	}

	
	public final String toString() {
		StringBuffer buffer = new StringBuffer(this.length);

		for(int index = 0; index < this.length; ++index) {
			buffer.append(this.charAt(index));
		}

		return buffer.toString();
	}

	
	/**
	 * Appending an empty encoding-1 buffer keeps this encoding and builds a new array, so later
	 * setChar calls on this buffer do not reach the copy.
	 */
	public final TextBuffer copy() {
		return this.plus(new TextBuffer(""));
	}

	
	public final int length() {
		return this.length;
	}

	
	public final int encoding() {
		return this.flags & 127;
	}

	
	public final TextBuffer part(int start, int end) {
		// shares this buffer's data; the view covers the characters from start up to end
		TextBuffer result;
		(result = new TextBuffer()).flags = (byte)(this.flags & 127);
		result.length = (short)(end - start);
		// The view is not writable, so setChar and the append methods leave it unchanged.
		result.offset = this.offset + ((this.flags & 127) == 0 ? start << 1 : start);
		result.data = this.data;
		return result;
	}
	
	public final TextBuffer plusString(String text) {
		return this.plus(new TextBuffer(text));
	}

	/**
	 * The number becomes args[0], so it fills each "\0" escape in this text.
	 */
	public final TextBuffer plusInt(int value) {
		TextBuffer[] args = new TextBuffer[1];
		StringBuffer text = new StringBuffer();
		args[0] = new TextBuffer(text.append("").append(value).toString());
		return this.substitute(args);
	}
	
	public final TextBuffer substituteOne(TextBuffer arg) {
		TextBuffer[] args = new TextBuffer[1];
		args[0] = arg;
		return this.substitute(args);
	}


	/**
	 * Only writable buffers change. Bytes beyond the old length are not cleared, so growing
	 * exposes whatever data holds there.
	 */
	public final void setLength(int newLength) {
		if(this.isWritable()) {
			this.length = (short)newLength;
		}
	}

}
