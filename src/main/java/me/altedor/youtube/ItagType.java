package me.altedor.youtube;

public enum ItagType
{
    VIDEO, AUDIO
}
