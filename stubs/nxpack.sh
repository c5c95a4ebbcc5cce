#!/bin/sh
# Stand-in for the packer program that PackService runs for a build's steps (named by
# PackEngine.ENV DM_PACKER). The real one converts the game's code and makes its shaders; this one
# does each step's file work in the plainest way, so the app's own steps and checks can run:
#   rewrite IN OUT [MOD ARG...]             copies the module as its rewritten code; a build with
#                                           mods passes their arguments, unused here
#   split ROMFS OUT                         lists the RomFS files it is given, then marks OUT complete
#   shaders SPLIT LIB CHAIN GAME INPUTS N   writes an empty shader library (header only) and inputs.tsv
#   modshaders PACK DIR...                  makes nothing: there is no shader maker here
set -e
zeros() { head -c "$1" /dev/zero; }
field() { v=$(printf '%s' "$1" | head -c "$2"); printf '%s' "$v"; zeros $(( $2 - ${#v} )); }
step=$1; shift
case "$step" in
rewrite)
    cp "$1" "$2"
    echo "progress 1 1" ;;
split)
    mkdir -p "$2"
    if [ -d "$1" ]; then
        (cd "$1" && find . -type f | sed 's|^\./||' | sort) > "$2/files.tsv"
    else
        printf 'spec\t%s\n' "$1" > "$2/files.tsv"
    fi
    : > "$2/complete"
    echo "progress 1 1" ;;
shaders)
    mkdir -p "$2"
    {
        printf 'MSVK\001\000\000\000'; zeros 16
        field "$3" 16; field "$4" 16; field "$5" 16; zeros 24
        printf '\200'; zeros 7; zeros 12; zeros 12
    } > "$2/dmsh_vk.lib"
    printf 'inputs\t%s\n' "$5" > "$2/inputs.tsv"
    echo "progress 0 0" ;;
modshaders)
    echo "no shaders made: this packer is a stand-in" ;;
*)
    echo "unknown step $step" >&2; exit 2 ;;
esac
