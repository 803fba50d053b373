package no.dravivio.common;

/* synthetic class */
class ResourceRepository$1
{

}
