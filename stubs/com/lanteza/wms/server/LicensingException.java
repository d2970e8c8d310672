// Stand-in for the host server's licensing exception.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
}
