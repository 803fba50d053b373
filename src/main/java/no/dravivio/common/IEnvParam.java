package no.dravivio.common;

/**
 * An object whose parameters are read from and written to an Env.
 */
public interface IEnvParam
{
    /**
     * @param env the Env to fill, or null for a new one
     */
    Env getParams(Env env);

    void setParams(Env env);
}
