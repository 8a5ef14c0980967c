// Plain stand-in for gl4java (which no registry serves) that draws nothing: no GLU constants are
// used, so this interface is empty.
package gl4java;

public interface GLUEnum
{
}
