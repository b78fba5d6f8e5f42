@echo off
rem Runs ProfileSecurity from the built classes (build them first, see README.md),
rem passing the arguments as given. Works from any working directory.
java -cp "%~dp0target\classes" ProfileSecurity %*
