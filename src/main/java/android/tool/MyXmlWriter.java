package android.tool;

import java.util.Stack;

public class MyXmlWriter 
{ 
	private static char LeftChars = '<'; 
	private static char RightChars = '>'; 
	private static char EndChars = '/'; 
    private Stack stack = new Stack(); 
    private StringBuffer buffer = new StringBuffer();

    /**
     * 功能： 创建标签及其属性
     * 参数： 
     * elementName -标签名
     * 返回值：无
     */
    public void WriteStartElement(String elementName) 
    { 
    	// Indentation uses the depth before the push. For example, WriteString("a","x") at top
    	// level gives "<a>", a tab and "x", then "</a>", each ending with \r\n.
    	String token = StartElement(elementName);
        WriteWhitespace();
        buffer.append(token); 
        buffer.append("\r\n");
        this.stack.push(elementName);
    } 
    
    /**
     * 功能： 创建标签及其文本
     * 参数： 
     * elementName -标签名
     * elementValue -标签文本
     * 返回值：无
     */
    public void WriteString(String elementName, String elementValue) 
    {    
    	WriteStartElement(elementName);
    	WriteString(elementValue);
    	WriteEndElement();
    } 
    /**
     * 功能： 创建标签文本
     * 参数： 
     * value -标签文本
     * 返回值：无
     */
    private void WriteString(String value){
    	WriteWhitespace();
    	buffer.append(value);		
    	buffer.append("\r\n");
    }	 
    /**
     * 功能： 结束标签
     * 参数：无 
     * 返回值：无
     */
    public void WriteEndElement() 
    { 
        // An extra WriteEndElement with no open element writes nothing.
        if (!stack.isEmpty()) 
        {
        	// The pop comes before WriteWhitespace so the end tag gets the same indentation as its
        	// start tag.
        	String elementName = (String)stack.pop(); 
        	String token = EndElement(elementName); 
            WriteWhitespace(); 
            buffer.append(token); 
            buffer.append("\r\n"); 
        } 
    } 
    
    /**
     * 功能： 创建空白
     * 参数： 
     * count-个数 
     * 返回值：无
     */
    private void WriteWhitespace(int count) 
    { 
        for (int i = 0; i < count; i++) 
        {
        	this.buffer.append("\t"); 
        } 
    } 
    /**
     * 功能： 创建空白
     * 参数：无
     * 返回值：无
     */
    private void WriteWhitespace() 
    { 
        WriteWhitespace(this.stack.size()); 
    } 
    /**
     * 功能： 创建开始标签
     * 参数： 
     * elementName -标签名
     * 返回值：开始标签
     */
    private String StartElement(String elementName) 
    { 
        // The chars join as text here because elementName is a String.
        return LeftChars + elementName + RightChars; 
    } 
    /**
     * 功能： 创建结束标签
     * 参数： 
     * elementName -标签名
     * 返回值：结束标签
     */
    private String EndElement(String elementName) 
    { 
        // String.valueOf is needed because '<' + '/' on two chars adds them as ints instead of
        // joining them.
        return String.valueOf(LeftChars) + EndChars + elementName + RightChars; 
    } 
    
    /**
     * 功能： 创建xml
     * 参数： 无
     * 返回值：xml
     */
    public String createXml() 
    { 
        return this.buffer.toString();  
    } 
}
