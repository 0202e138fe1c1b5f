/*
 * Single-method contract: an implementation reports an integer fitness value.
 */
package Experience.Lib.Services;

public interface Service
{
	int GetFitness();
}
