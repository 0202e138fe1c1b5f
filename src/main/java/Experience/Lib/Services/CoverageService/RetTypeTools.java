/*
 * Returns the integer code of a RetType through its value() method.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.RetType;

public class RetTypeTools
{
  public static int GetRetTypeValue(RetType oType)
  {
    return oType.value();
  }
}
