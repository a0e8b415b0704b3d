package android.serialport.sample;

public class APDU_Commands 
{
	public byte CLA=0;
	public byte INS=0;
	public byte P1=0;
	public byte P2=0;
	public byte LC=0;
	public byte[] Data=null;
	public int LE=0;
	
	/**
	 * lc is read unsigned, so Data holds 1 to 255 bytes, or is null for 0.
	 */
	public APDU_Commands(byte lc)
	{		
		if(lc!=0)
			Data=new byte[lc&0xFF];
	}
	
	
}
