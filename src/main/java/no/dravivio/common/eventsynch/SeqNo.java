package no.dravivio.common.eventsynch;

import java.util.ArrayList;
import java.util.List;

/**
 * Note seqNo on wrap : after wrap, e.g 005 will be
 * greater than 3 in an unwrapped context
 */
public class SeqNo implements Comparable<SeqNo> {

	/**
	 * Marks a number that has not been set yet; nextExpectedSeq and createSeqNo(long) pass it
	 * through unchanged.
	 */
	private long UNDEFINED_SEQ = -1;

	private long MIN_LEGAL_SEQ = 1;

	/**
	 * Counters run from 1 to 0xffffffff (4294967295) and then wrap back to 1.
	 */
	private long MAX_LEGAL_SEQ = 0xffffffffL;

	private long seqNo;

	/**
	 * Counts how many times the counter has wrapped. compareTo checks it first, so 5 after a wrap
	 * is greater than 4294967000 before it.
	 */
	private int wrapped = 0;

	private long max_legal_seq = MAX_LEGAL_SEQ;

	/**
	 * Private constructor
	 */
	private SeqNo() {
		this.seqNo = UNDEFINED_SEQ;
	}

	/**
	 * Private constructor
	 */
	private SeqNo(long seqNo, int wrapped) {
		this.seqNo = seqNo;
		this.wrapped = wrapped;
	}

	/**
	 * Uses assumption of circular counters
	 */
	public final SeqNo nextExpectedSeq() {
		long nes;
		int w = wrapped;
		if (seqNo == UNDEFINED_SEQ) {
			nes = UNDEFINED_SEQ;
		} else if (seqNo == MAX_LEGAL_SEQ) {
			nes = MIN_LEGAL_SEQ;
			w++;
		} else {
			nes = seqNo + 1;
		}

		SeqNo s = new SeqNo(nes, w);
		return s;
	}

	public long seqNo() {
		return seqNo;
	}

	public boolean equals(Object seq) {
		SeqNo s = (SeqNo) seq;
		return s.seqNo() == seqNo;
	}

	public int hashCode() {
		return new Long(seqNo).hashCode();
	}

	public String toString() {
		return "" + seqNo;
	}

	/**
	 * True if SeqNo is larger than this
	 */
	public boolean valid(SeqNo s) {
		return seqNo == UNDEFINED_SEQ ||
				s.compareTo(this) > 0;
	}

	/**
	 * sn&lt;this iff
	 * sn.seq&lt;this.seq &amp; sn.wrapped=seq.wrapped
	 * || sn.wrapped&lt;seq.wrapped
	 */
	public int compareTo(SeqNo seq) {
		long oSeq = seq.seqNo();
		long oWrapped = seq.wrapped;
		if (wrapped == oWrapped) {
			if (seqNo == oSeq)
				return 0;
			if (seqNo > oSeq)
				return 1;
			else
				return -1;
		} else {
			if (wrapped < oWrapped)
				return -1;
			else
				return 1;
		}
	}

	public static SeqNo createSeqNo() {
		return new SeqNo();
	}

	// todo test valide range
	public SeqNo createWrappedSeqNo(long s) {
		return new SeqNo(s, wrapped + 1);
	}

	// todo test valide range
	public SeqNo createSeqNo(long s) {
		if (s == UNDEFINED_SEQ) {
			return createSeqNo();
		}

		int w = wrapped;

		if (seqNo > max_legal_seq - (max_legal_seq / 4) &&
				s < max_legal_seq / 4) {
			w++;
		} else if (seqNo != UNDEFINED_SEQ && seqNo < max_legal_seq / 4 &&
				s > max_legal_seq - (max_legal_seq / 4)) {
			// a late number from before the last wrap
			w--;
		}
		return new SeqNo(s, w);
	}

	/**
	 * From from up to and including to
	 */
	public static List<SeqNo> getMissing(SeqNo from, SeqNo to) {
		List<SeqNo> retval = new ArrayList<SeqNo>();
		retval.add(from);
		if (from.equals(to)) {
			return retval;
		}
		SeqNo s = from.nextExpectedSeq();
		// Stops at to, or at once when to is not after from or from is undefined.
		while (s.compareTo(to) < 0 && !s.equals(from)) {
			retval.add(s);
			s = s.nextExpectedSeq();
		}
		retval.add(to);
		return retval;
	}

	/**
	 * From from up to and including to. Max max nos in return list
	 */
	public static List<SeqNo> getMissing(SeqNo from, SeqNo to, int max) {
		List<SeqNo> retval = new ArrayList<SeqNo>();
		retval.add(from);
		if (from.equals(to)) {
			return retval;
		}
		max--;
		SeqNo s = from.nextExpectedSeq();
		while ((max > 0) && !s.equals(to)) {
			retval.add(s);
			s = s.nextExpectedSeq();
			max--;
		}
		if (max > 0) {
			retval.add(to);
		}
		return retval;
	}
}
