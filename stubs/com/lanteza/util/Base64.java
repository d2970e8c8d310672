// Stand-in for the host server's hidden-string helper: returns a text that names the call, never the hidden text.
package com.lanteza.util;

public class Base64
{
	public static String split(int n, String s)
	{
		return "Base64.split(" + n + ")";
	}
}
