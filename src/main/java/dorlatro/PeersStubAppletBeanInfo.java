package dorlatro;

////////////
// CLASS  //
///////////

public class PeersStubAppletBeanInfo
{
}
