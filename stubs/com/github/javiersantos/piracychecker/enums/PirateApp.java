// Stand-in for PiracyChecker's PirateApp: a pirate app found on the device (this stand-in looks for none).
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {
}
