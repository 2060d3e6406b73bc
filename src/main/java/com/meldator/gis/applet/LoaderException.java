/*
 * Checked exception for loading failures, declared by IDsigCartoMap.initCarto and loadData; each
 * constructor passes its message and cause straight to Exception.
 */
package com.meldator.gis.applet;

public class LoaderException extends Exception
{
    public LoaderException()
    {
        super();
    }

    public LoaderException( String message )
    {
        super( message );
    }

    public LoaderException( Throwable cause )
    {
        super( cause );
    }

    public LoaderException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
