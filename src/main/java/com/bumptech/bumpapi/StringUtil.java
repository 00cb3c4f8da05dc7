/*
 * Static string helpers used when parsing server replies and building query values: delimiter
 * splitting, repeated replacement, decimal formatting, and turning Double.toString scientific
 * notation into plain digits. format relies on scientificToNormal, which in turn uses split.
 */
package com.bumptech.bumpapi;

import java.util.Vector;

class StringUtil
{
	/**
	 * Never returns null or an empty array: "a,,b" gives ["a", "", "b"], a trailing delimiter adds
	 * a trailing empty string, and null gives [""].
	 */
	public static
	String[] split(String src,String delimiter)
	{
		
		Vector nodes=new Vector();
		
		splitContent(nodes, src, delimiter);
		
		String[] splitArray=null;
	        
	    if(nodes.size() > 0)
	    {
	
	        splitArray=new String[nodes.size()];
	        
	        nodes.copyInto(splitArray);
	    }
	    else
	    {
	        splitArray= new String[1];
	        splitArray[0] = src;
	    }
	        
		return splitArray;
	}
	
	/**
	 * Recurses once for each delimiter found and appends the remainder as the last element.
	 */
	private static void splitContent(Vector nodes, String content, String delim)
	{
		if (content == null)
		{
			content = "";
		}
		
		String resultVal = "";
		int resultIndex = content.indexOf(delim);
		if (resultIndex != -1)
		{
			resultVal = content.substring(0, resultIndex);
			nodes.addElement(resultVal);
			content = content.substring(resultIndex + delim.length());
			splitContent(nodes, content, delim);	
		}
		else
		{
			resultVal = content;
			nodes.addElement(resultVal);
		}
	}

	public static String encode(String value) {
		return encode(value, "UTF-8");
	}

	public static String encode(String value, String encoding) {
		return MobileUrlEncoder.urlEncode(value);
	}
	
	/**
	 * Resumes the search after the inserted text, so replacing "a" with "aa" in "aaa" gives
	 * "aaaaaa" without looping; an empty pattern returns src unchanged.
	 */
	public static String replaceAll(String src, String pattern, String replace){
        
		StringBuffer destination= new StringBuffer(src); 
        int startIndex= src.indexOf(pattern);
        if(startIndex != -1 && pattern.length() > 0)
        {
            destination.delete(startIndex,startIndex + pattern.length());
            destination.insert(startIndex, replace);
            
            // only the text after the replacement is searched again
            int end = startIndex + replace.length();
            return destination.substring(0, end) + replaceAll(destination.substring(end), pattern, replace);
        }
        return destination.toString();
    }
	
	/**
	 * Truncates rather than rounds: "5" becomes "5.00" and "3.14159" becomes "3.14", while "1.5"
	 * stays as it is. Non-numeric input is returned trimmed.
	 */
	public static String getFormatedDecimalValue(String value)
	{
		if(value != null)
		{
			value = value.trim();
			try
			{
				Float.parseFloat(value);
				int decIndex = value.indexOf(".");
			if(decIndex == -1)
			{
				value = value + ".00"; 
			}
			else
			{
				if ((value.length() - decIndex) > 3)
				{
					value = value.substring(0, decIndex+3);
				}
			}
			} catch (Exception e) {}
		}
		return value;
	}
	
	public static String getTrimmedValue(String value)
	{
		if(value != null)
		{
			value = value.trim();
		}         
		return value;
	}

		/**
		 * "1.2345E-4" becomes "0.00012345" (three leading zeros, then "0."), "1.5E3" becomes
		 * "1500", and "1.2345E2" becomes "123.45". Input without both an "E" and a "." comes back
		 * unchanged.
		 */
		public static String scientificToNormal(String sSrc)
		{
		   String sDst = null;
		   String[] arrSrc = StringUtil.split(sSrc, "E");
		   
		   if(arrSrc.length == 2)
		   {
			  String sMantissa = arrSrc[0];
			  String sExp = arrSrc[1];
			  
			  int intLen=0;
			  int decLen=0;
			  String[] arrNum = StringUtil.split(sMantissa, ".");
			  if(arrNum.length == 2)
			  {
				  intLen = arrNum[0].length();
				  decLen = arrNum[1].length();
				  sDst = arrNum[0] + arrNum[1];
				  StringBuffer strBuf = new StringBuffer(sDst);
				  int exp = Integer.parseInt(sExp);
								  
				  if(exp > 0)
				  {
					 int cnt=0;
		
					 int posCnt = 0;
					 if(decLen < exp)
					 {
						posCnt = exp - decLen;
					 }			 
					
					 for(int i=0; i < posCnt; i++)
					 {
						cnt = sDst.length();
						strBuf.insert(cnt,"0");
					 }
					 
					 // the decimal point is only needed when digits remain after it
					 if((posCnt <= 0) && (decLen != exp))
					 {
					   strBuf.insert(intLen + exp,"."); 
					 }
				  }
				  else
				  {
					 int negCnt = Math.abs(exp) - intLen;
					 
					 for(int i=0; i< negCnt; i++)
					 {
						strBuf.insert(0,"0");
					 }
					 
					 if(negCnt > 0)
					 {
						 strBuf.insert(0,"0.");
					 }
					 else
					 {
						 strBuf.insert(intLen + exp,".");
						 
					 }
				  }
				  
				  sDst = strBuf.toString();
			  }
			  
		   }
		   
		   if(sDst == null)
		   {
			  sDst = sSrc;
		   }
		 
	   	return sDst;	
		}

		
		/**
		 * Rounds half away from zero to three decimals by adding 0.0005 and truncating, so
		 * 12.34567 gives "12.346". Magnitudes below 0.001 give "0.000".
		 */
		static public String format(double d) {
			String n;
			if (Math.abs(d) < .001) {
				n = "0.000";
			} else {
				n = Double.toString(d > 0 ? d + .0005 : d - .0005);
				n = scientificToNormal(n);
				int i = n.indexOf('.');
				if (i > 0) {
					n = (n + "000").substring(0, i + 4);
				} else {

					n = n + ".000";
				}
			}
			return n;
		}
}
