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
	 * lc is a signed byte, so values 128 to 255 are negative and leave Data null.
	 */
	public APDU_Commands(byte lc)
	{		
		if(lc>0)
			Data=new byte[lc];
	}
	
	
}
