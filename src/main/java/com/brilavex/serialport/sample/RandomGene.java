package com.brilavex.serialport.sample;

import java.util.Random;

/**
 * The key material of Common's GetEnc, GetX and GetDnc, 16 bytes taken at an offset nK of at most
 * 4672. Built from a fixed seed, so it is the same on every run.
 */
public class RandomGene {
	public static final byte[] m_glbArrayRandomGene = new byte[4688];

	static {
		new Random(0x52414e444f4d47L).nextBytes(m_glbArrayRandomGene);
	}
}
