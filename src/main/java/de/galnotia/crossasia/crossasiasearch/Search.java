/*
 * Starts the program by constructing the search window.
 */
package de.galnotia.crossasia.crossasiasearch;

public class Search 
{
    public static void main( String[] args )
    {
       new Window();
    }
}
