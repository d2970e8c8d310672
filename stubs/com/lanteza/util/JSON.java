// Stand-in for the host server's hidden-string helper: returns a text that names the call, never the hidden text.
package com.lanteza.util;

public class JSON
{
	public static String indexOf(String s, int n)
	{
		return "JSON.indexOf(" + n + ")";
	}
}
