/*
 * Compresses bytes with LZSS over a 4096-byte ring window, using binary search trees keyed on each
 * position's first byte to find the longest earlier match of up to 18 bytes. Output comes in
 * groups: a flag byte whose set bits mark literals, followed by up to eight items, each a literal
 * byte or a two-byte position and length pair. pack_write gathers output in a growing buffer and
 * returns a copy, while pack_write_new writes into the caller's dst and returns the running count
 * iOutNum. The static state field records where input ran out when finish is false, so a later
 * call can continue from there. The trees and buffers are static, so all instances share them, and
 * each constructor call resets them.
 */
package cn.lanbera.common;

import java.io.IOException;

public class LZSSOutputArray {

	private static LZSSOutputArray s_instance = null;
	
	private static final int N = 4096;	/* size of ring buffer - must be power of 2 */
	private static final int F =   18;	/* upper limit for match_length */
	private static final int THRESHOLD=2;   /* encode string into position and length if match_length is greater than this */
	
	/* following are updated in pack_write */
	int match_position, match_length, len, last_match_length, i, s, r;
	/**
	 * Holds the byte last read from input; keeping it in a field lets a state 2 call insert it
	 * without reading again.
	 */
	byte c;
	private static byte[] outarray = null;
	/**
	 * Holds 17 bytes: one flag byte plus eight items of at most two bytes each.
	 */
	static byte[] code_buf = null;
	int code_buf_ptr;
	/**
	 * In all three tree arrays the index N stands for no node; rson's 256 extra slots N+1..N+256
	 * are the roots, one per first-byte value.
	 */
	static int[] lson = null;
	static int[] rson = null;
	static int[] dad = null;
	/**
	 * Shifting a byte left eight times overflows it to 0, which is how a full group of eight items
	 * is detected.
	 */
	byte mask;
	/**
	 * The F-1 bytes past N mirror the start of the window, so comparing F bytes from a position
	 * near the end never needs to wrap.
	 */
	static byte[] text_buf = null;
	
	static int state;
	static byte[] buf_out = null;
	static int outarray_num;
	
    public int iOutNum=0; // number of bytes written to the result array
	
	public LZSSOutputArray(){
		outarray = null;
		code_buf = new byte[F-1];
		lson = new int[N+1];
		rson = new int[N+1+256];
		dad = new int[N+1];
		text_buf = new byte[N+F-1];
		java.util.Arrays.fill(text_buf, 0, N - F, (byte) ' '); // the window starts as spaces, as the decoder's does
		state = 0;
		buf_out = null;
		outarray_num = 0;
	}
	
	// \brief initialize the binary search trees; called from pack_write
	private final void inittree(){
		// Empty roots, and a parent of N on every position, which marks the position as out of the
		// tree for pack_deletenode.
		for (int i = N + 1; i <= N + 256; i++){
			rson[i] = N;	// root
		}
		for (int i = 0; i < N; i++){
			dad[i] = N; 	// node
		}
	}
	
	// \brief insert a new node into the binary search tree; called from pack_write
	private final void pack_insertnode(int node) {
		int temp, cmp, i;
		short delta;
		cmp = 1;
		// Byte 0 chooses the root, so comparisons below start from byte 1.
		temp = N + 1 + (text_buf[node] & 0xFF);
		lson[node] = rson[node] = N;
		match_length = 0;
		while (true) {
			if (cmp >= 0) {
				if (rson[temp] != N)
					temp = rson[temp];
				else {
					rson[temp] = node;
					dad[node] = temp;
					return;
				}
			} else {
				if (lson[temp] != N)
					temp = lson[temp];
				else {
					lson[temp] = node;
					dad[node] = temp;
					return;
				}
			}
			// Stops at the first differing byte, leaving i as the match length; if bytes 1 to 4
			// agree and byte 5 differs, i is 5.
			for (i = 1; i < F; i++)
				if ((delta = (short) ((text_buf[node + i] & 0xFF) - text_buf[temp + i] & 0xFF)) != 0){

					cmp = delta;
					break;
				}
			// On a full 18-byte match, the loop exits and the new node takes the old node's place
			// in the tree, since their keys are equal.
			if (i > match_length) {
				match_position = temp;
				if ((match_length = i) >= F){
					break;
				}
			}
		}
		dad[node] = dad[temp];
		lson[node] = lson[temp];
		rson[node] = rson[temp];
		dad[lson[temp]] = node;
		dad[rson[temp]] = node;
		if (rson[dad[temp]] == temp){
			rson[dad[temp]] = node;
		} else {
			lson[dad[temp]] = node;
		}
		dad[temp] = N;	// remove temp
	}

	// \brief Delete a node from a binary search tree; called from pack_write
	private final void pack_deletenode(int p) {
		int q;
		if (dad[p] == N){
			return; /* not in tree */
		}
		if (rson[p] == N){
			q = lson[p];
		} else if (lson[p] == N){
			q = rson[p];
		} else {
			// With two children, the rightmost node of the left subtree replaces p.
			q = lson[p];
			if (rson[q] != N) {
				do {
					q = rson[q];
				} while (rson[q] != N);
				rson[dad[q]] = lson[q];
				dad[lson[q]] = dad[q];
				lson[q] = lson[p];
				dad[lson[p]] = q;
			}
			rson[q] = rson[p];
			dad[rson[p]] = q;
		}
		// Hooks q into whichever child slot of p's parent held p.
		dad[q] = dad[p];
		if (rson[dad[p]] == p) {
			rson[dad[p]] = q;
		} else {
			lson[dad[p]] = q;
		}
		dad[p] = N;
	}
	
	// \brief grow buf_out so that extra more bytes fit after outarray_num
	private static void ensure_out(int extra) {
		if (outarray_num + extra > buf_out.length) {
			// Doubles the buffer or grows it just enough: with length 100, 95 used and 17 needed,
			// the new length is max(200, 112) = 200.
			buf_out = java.util.Arrays.copyOf(buf_out, Math.max(buf_out.length * 2, outarray_num + extra));
		}
	}

	// \brief Main encoding routine
	public final byte[] pack_write(int size, byte[] buf, int i_pos, boolean finish) throws IOException{
		System.out.println("Entering size=--->"+size);
	
		if(buf_out ==null){
			// Sized from the first call only; since the buffer is static, later calls keep it and
			// grow it through ensure_out.
			buf_out = new byte[size];
		}
		if (state == 0) {
			/* initialization of tree has to be done here */
			code_buf[0] = 0;
			mask = 1;
			code_buf_ptr = 1;
			s = 0;
			// The lookahead starts at N-F = 4078; the positions before it hold the constructor's
			// spaces.
			r = N - F;
			inittree();
			len = 0;
		} else{ 
			if (state == 1) {
				// In state 1 the last stored byte was left uncounted, so it is counted here.
				len++;
			}
		}
		boolean input_buf_not_empty = (state != 2);
		// in state 2 the byte already read into c is processed first
		boolean resume = !input_buf_not_empty;
		while (input_buf_not_empty) {
			while ((len < F) && size > 0) {
				text_buf[r + len] = buf[i_pos++];
				if ((--size == 0) && (!finish)) {
					state = 1;
					break;
				}
				len++;
			}
			if (len == 0){
				pack_write(size,buf,i_pos,finish);
			}
			i = 1;
			// Inserts the F space-filled positions before r so they can be matched, then r, which
			// sets match_length and match_position.
			while (i <= F) {
				pack_insertnode(r - i);
				i++;
			}
			pack_insertnode(r);
			input_buf_not_empty = false;
		}
		do {
			if (!resume) {
				// Near the end of input, a match may not run past the bytes left in the lookahead.
				if (match_length > len){
					match_length = len;
				}
				// A match of two bytes or fewer costs no less than a literal, so one literal byte
				// is written.
				if (match_length <= THRESHOLD){
					match_length = 1;
					code_buf[0] |= mask;
					code_buf[code_buf_ptr++] = text_buf[r];
				} else {
					// Low 8 bits of the position go first; the second byte holds the high 4 bits
					// on top and length minus 3 below. Position 0x5A3 with length 7 gives 0xA3,
					// 0x54.
					code_buf[code_buf_ptr++] = (byte) match_position;
					code_buf[code_buf_ptr++] = (byte) (((match_position >>> 4) & 0xF0)
							| (match_length - (THRESHOLD + 1)));
				}
				if ((mask <<= 1) == 0) {
					System.out.println("outarray_num=--0->"+outarray_num);
					System.out.println("code_buf_ptr=--0->"+code_buf_ptr);
					ensure_out(code_buf_ptr);
					for (int k = 0; k < code_buf_ptr; k++){
						buf_out[outarray_num++] = code_buf[k];
					}
					code_buf[0] = 0;
					mask = 1;
					code_buf_ptr = 1;
				}
				// The window then slides forward by as many bytes as the item just emitted
				// covered.
				last_match_length = match_length;
				i = 0;
			}
			// For each consumed position, drops the oldest string at s, stores the new byte there
			// just past the lookahead, advances both pointers and indexes r.
			for (; resume || ((i < last_match_length) && (size > 0)); i++) {
				if (resume) {
					resume = false;
				} else {
					c = buf[i_pos++];
					if (--size == 0 && (!finish)) {
						state = 2;
						pack_write(size,buf,i_pos,finish);
					}
				}
				pack_deletenode(s);
				text_buf[s] = c;
				if (s < F - 1){
					text_buf[s + N] = c;
				}
				s = (s + 1) & (N - 1);
				r = (r + 1) & (N - 1);
				pack_insertnode(r);
			}
			// With input used up, the window keeps sliding without new bytes, shrinking len until
			// no lookahead is left.
			while (i++ < last_match_length) {
				pack_deletenode(s);
				s = (s + 1) & (N - 1);
				r = (r + 1) & (N - 1);
				if (--len != 0)
					pack_insertnode(r);
			}
		} while (len > 0);
		// Flushes a group that has fewer than eight items.
		if (code_buf_ptr > 1) {
			System.out.println("outarray_num=--->"+outarray_num);
			System.out.println("code_buf_ptr=--->"+code_buf_ptr);
			ensure_out(code_buf_ptr);
			for (int k = 0; k < code_buf_ptr; k++){
				buf_out[outarray_num++] = code_buf[k];
			}
		}
		System.out.println("outarray_num-3->"+outarray_num);
		// outarray_num is reset only by the constructor, so the returned copy holds all output
		// since the instance was built.
		outarray = new byte[outarray_num];
		for (int k = 0; k < outarray_num; k++) {
			outarray[k] = buf_out[k];
		}
		return outarray;
	}
	
	
	/**
	 * Same encoder as pack_write, but dst must already have room for the output, since nothing
	 * here grows it.
	 */
	public int pack_write_new(int size, byte[] buf, int i_pos, boolean finish, byte[] dst) throws IOException{	
		if (state == 0) {
			/* initialization of tree has to be done here */
			code_buf[0] = 0;
			mask = 1;
			code_buf_ptr = 1;
			s = 0;
			r = N - F;
			inittree();
			len = 0;
		} else{ 
			if (state == 1) {
				len++;
			}
		}
		boolean input_buf_not_empty = (state != 2);
		// in state 2 the byte already read into c is processed first
		boolean resume = !input_buf_not_empty;
		while (input_buf_not_empty) {
			System.out.println("state != 2");
			while ((len < F) && size > 0) {
				text_buf[r + len] = buf[i_pos++];
				if ((--size == 0) && (!finish)) {
					state = 1;
					// Returns with state 1 after the last byte of a non-final chunk; the next call
					// counts that byte and keeps filling.
					return iOutNum;
				}
				len++;
			}
			if (len == 0){
				return iOutNum;
			}
			i = 1;
			while (i <= F) {
				pack_insertnode(r - i);
				i++;
			}
			pack_insertnode(r);
			input_buf_not_empty = false;
		}
		do {
			if (!resume) {
				if (match_length > len){
					match_length = len;
				}
				if (match_length <= THRESHOLD){
					match_length = 1;
					code_buf[0] |= mask;
					code_buf[code_buf_ptr++] = text_buf[r];
				} else {
					code_buf[code_buf_ptr++] = (byte) match_position;
					code_buf[code_buf_ptr++] = (byte) (((match_position >>> 4) & 0xF0)
							| (match_length - (THRESHOLD + 1)));
				}
				if ((mask <<= 1) == 0) {
					for (int k = 0; k < code_buf_ptr; k++){
						dst[iOutNum] = code_buf[k];
						iOutNum++;
					}
					code_buf[0] = 0;
					mask = 1;
					code_buf_ptr = 1;
				}
				last_match_length = match_length;
				i = 0;
			}
			for (; resume || ((i < last_match_length) && (size > 0)); i++) {
				if (resume) {
					resume = false;
				} else {
					c = buf[i_pos++];
					if (--size == 0 && (!finish)) {
						state = 2;
						// With state 2, the next call skips the fill and the item output and
						// starts by inserting c.
						return iOutNum;
					}
				}
				pack_deletenode(s);
				text_buf[s] = c;
				if (s < F - 1){
					text_buf[s + N] = c;
				}
				s = (s + 1) & (N - 1);
				r = (r + 1) & (N - 1);
				pack_insertnode(r);
			}
			while (i++ < last_match_length) {
				pack_deletenode(s);
				s = (s + 1) & (N - 1);
				r = (r + 1) & (N - 1);
				if (--len != 0)
					pack_insertnode(r);
			}
		} while (len > 0);
		if (code_buf_ptr > 1) {
			for (int k = 0; k < code_buf_ptr; k++){
				dst[iOutNum] = code_buf[k];
				iOutNum++;
			}
			return iOutNum;
		}
		return iOutNum;
	}
	

}
