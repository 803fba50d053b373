package no.dravivio.common.as;

/**
 * Creates the connector that a ServiceProxy forwards its calls to. The deployment's remote
 * transport supplies it as the service "ConnectorFactory".
 */
public interface ConnectorFactory {

   Object createConnector(String serviceName, Class[] interfaces) throws Exception;
}
