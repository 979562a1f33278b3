/*
 * Split kinds set on activities. Two shared anonymous instances act as enum-like constants, and
 * each returns its name from toString.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

public interface SplitType
{
    // split methods
    public static final SplitType AND = new SplitType()
    {
        @Override
		public String toString(){
          return "AND";
        }
    };
    public static final SplitType XOR = new SplitType()
    {
        @Override
		public String toString(){
            return "XOR";
        }
    };


}
