#ifdef FOG
vFogDepth = -mvPosition.z;
#endif
