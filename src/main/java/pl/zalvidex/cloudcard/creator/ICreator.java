/*
 * Declares an interface with no methods, constants or nested types.
 */
package pl.zalvidex.cloudcard.creator;

public interface ICreator {
	
	
	
}
