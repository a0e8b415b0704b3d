package com.brilavex.serialport.sample;

import java.util.Random;

/**
 * The scatter table of Common's GetEnc, GetX and GetDnc: each of the 256 rows is a permutation of
 * 0..31. Built from a fixed seed, so it is the same on every run.
 */
public class SpreadGene {
	public static final int[][] m_glbArraySpreadGene = new int[256][32];

	static {
		Random rand = new Random(0x5350524541444745L);
		for (int[] row : m_glbArraySpreadGene) {
			for (int i = 0; i < 32; i++)
				row[i] = i;
			for (int i = 31; i > 0; i--) {
				int j = rand.nextInt(i + 1);
				int t = row[i];
				row[i] = row[j];
				row[j] = t;
			}
		}
	}
}
