package dorlatro;

////////////
// CLASS  //
///////////

public class RecorderAppletBeanInfo
{
}
